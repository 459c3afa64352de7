/*
 * Caches one user's right type, -1 until set, and Vectors of IP, module and schedule rows.
 */
package meldevel.admin.server;

import com.meldevel.util.CachedObject;

import java.util.Vector;

class PermissionCache extends CachedObject
{
    public String   mstrUserID;
    public int		miRightType = -1;
    public Vector   mvtIPData; // array[index][column]
    public Vector   mvtModuleData;
    public Vector   mvtScheduleData;

};
