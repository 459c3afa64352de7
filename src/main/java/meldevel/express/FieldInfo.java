/*
 * Serializable data holder whose public fields are set and read directly, with no methods or
 * validation.
 */
package meldevel.express;

import java.io.Serializable;

public class FieldInfo implements Serializable
{
	public int type;
	public String typeName;
	public boolean mandatory;
	public int length;
	public String name;
	public boolean readOnly;
	public String className;
	public Object defaultValue;
}
