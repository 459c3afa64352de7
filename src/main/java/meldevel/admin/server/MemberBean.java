/*
 * Runs batch actions on users and groups. Each action opens the connection with open(false) and
 * runs one prepared statement per ID in a request vector. It then notifies AppAuthenticator and
 * commits, and on any exception it rolls back and rethrows. Two read methods load password
 * properties into public fields, which storeParameter copies into the response.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;

import java.sql.PreparedStatement;
import java.util.Vector;

public class MemberBean extends AppEntityProcessor {
  /**
   * Holds the PASSWORD_EXPIRE_DURATION value as text. It stays "" if the property row is missing
   * or the read fails.
   */
  public String mstrPassDur = "";
  /**
   * Holds the MINIMUM_PASSWORD_LENGTH value as text, with the same "" default.
   */
  public String mstrPassLength = "";

  /**
   * Removes each listed user from GROUP_ID. The group parameter is bound once, because JDBC keeps
   * a bound value across executions until it is set again.
   */
  public void removeUserFromGroup() throws Exception {
    String strGroupID = this.request.getString("GROUP_ID");
    Vector vtUser = this.request.getVector("USER");
    PreparedStatement stmt = null;
    try {
      open(false);
      String strSQL = "DELETE AM_GROUP_USER WHERE GROUP_ID = ? AND USER_ID=?";
      stmt = this.mcnMain.prepareStatement(strSQL);
      stmt.setString(1, strGroupID);
      // An empty USER vector runs no statement but still notifies and commits.
      for (int iIndex = 0; iIndex < vtUser.size(); iIndex++) {
        String strUserID = (String)vtUser.elementAt(iIndex);
        stmt.setString(2, strUserID);
        stmt.executeUpdate();
      } 
      // The notification is inside the try, so an exception from it triggers the rollback below.
      AppAuthenticator.notifyAuthenticationChanged(this.mcnMain);
      this.mcnMain.commit();
    }
    catch (Exception e) {
      this.mcnMain.rollback();
      // The exception is rethrown after the rollback, and the finally block still closes the
      // statement and connection.
      throw e;
    } finally {
      Database.closeObject(stmt);
      close();
    } 
  }

  /**
   * Sets AM_USER.STATUS to the same STATUS value for every listed user ID.
   */
  public void changeUserStatus() throws Exception {
    String strStatus = this.request.getString("STATUS");
    Vector vtUser = this.request.getVector("USER");
    PreparedStatement stmt = null;
    try {
      open(false);
      String strSQL = "UPDATE AM_USER SET STATUS=? WHERE USER_ID=?";
      stmt = this.mcnMain.prepareStatement(strSQL);
      stmt.setString(1, strStatus);
      for (int iIndex = 0; iIndex < vtUser.size(); iIndex++) {
        String strUserID = (String)vtUser.elementAt(iIndex);
        stmt.setString(2, strUserID);
        stmt.executeUpdate();
      } 
      AppAuthenticator.notifyAuthenticationChanged(this.mcnMain);
      this.mcnMain.commit();
    }
    catch (Exception e) {
      this.mcnMain.rollback();
      throw e;
    } finally {
      Database.closeObject(stmt);
      close();
    } 
  }

  /**
   * Sets AM_USER.EXPIRE_STATUS to the same STATUS value for every listed user ID.
   */
  public void changePasswordStatus() throws Exception {
    String strStatus = this.request.getString("STATUS");
    Vector vtUser = this.request.getVector("USER");
    PreparedStatement stmt = null;
    try {
      open(false);
      String strSQL = "UPDATE AM_USER SET EXPIRE_STATUS=? WHERE USER_ID=?";
      stmt = this.mcnMain.prepareStatement(strSQL);
      stmt.setString(1, strStatus);
      for (int iIndex = 0; iIndex < vtUser.size(); iIndex++) {
        String strUserID = (String)vtUser.elementAt(iIndex);
        stmt.setString(2, strUserID);
        stmt.executeUpdate();
      } 
      AppAuthenticator.notifyAuthenticationChanged(this.mcnMain);
      this.mcnMain.commit();
    }
    catch (Exception e) {
      this.mcnMain.rollback();
      throw e;
    } finally {
      Database.closeObject(stmt);
      close();
    } 
  }

  /**
   * Sets AM_GROUP.STATUS to the same STATUS value for every listed group ID.
   */
  public void changeGroupStatus() throws Exception {
    String strStatus = this.request.getString("STATUS");
    Vector vtGroup = this.request.getVector("GROUP");
    PreparedStatement stmt = null;
    try {
      open(false);
      String strSQL = "UPDATE AM_GROUP SET STATUS=? WHERE GROUP_ID=?";
      stmt = this.mcnMain.prepareStatement(strSQL);
      stmt.setString(1, strStatus);
      for (int iIndex = 0; iIndex < vtGroup.size(); iIndex++) {
        String strGroupID = (String)vtGroup.elementAt(iIndex);
        stmt.setString(2, strGroupID);
        stmt.executeUpdate();
      } 
      AppAuthenticator.notifyAuthenticationChanged(this.mcnMain);
      this.mcnMain.commit();
    }
    catch (Exception e) {
      this.mcnMain.rollback();
      throw e;
    } finally {
      Database.closeObject(stmt);
      close();
    } 
  }

  /**
   * Puts each listed group under PARENT_GROUP and leaves its ORD unchanged.
   */
  public void moveGroup() throws Exception {
    String strParentGroup = this.request.getString("PARENT_GROUP");
    Vector vtGroup = this.request.getVector("GROUP");
    PreparedStatement stmt = null;
    try {
      open(false);
      String strSQL = "UPDATE AM_GROUP SET PARENT_ID=? WHERE GROUP_ID=?";
      stmt = this.mcnMain.prepareStatement(strSQL);
      stmt.setString(1, strParentGroup);
      for (int iIndex = 0; iIndex < vtGroup.size(); iIndex++) {
        String strGroupID = (String)vtGroup.elementAt(iIndex);
        stmt.setString(2, strGroupID);
        stmt.executeUpdate();
      } 
      AppAuthenticator.notifyAuthenticationChanged(this.mcnMain);
      this.mcnMain.commit();
    }
    catch (Exception e) {
      this.mcnMain.rollback();
      throw e;
    } finally {
      Database.closeObject(stmt);
      close();
    } 
  }

  /**
   * Moves users from OLD_GROUP to NEW_GROUP by rewriting their membership rows.
   */
  public void moveUser() throws Exception {
    String strNewGroup = this.request.getString("NEW_GROUP");
    String strOldGroup = this.request.getString("OLD_GROUP");
    Vector vtUser = this.request.getVector("USER");
    PreparedStatement stmtUpdate = null;
    PreparedStatement stmtDelete = null;
    try {
      open(false);
      String strSQL = "UPDATE AM_GROUP_USER SET GROUP_ID=? WHERE GROUP_ID=? AND USER_ID=?";
      stmtUpdate = this.mcnMain.prepareStatement(strSQL);
      stmtUpdate.setString(1, strNewGroup);
      stmtUpdate.setString(2, strOldGroup);
      strSQL = "DELETE AM_GROUP_USER WHERE GROUP_ID=? AND USER_ID=?";
      stmtDelete = this.mcnMain.prepareStatement(strSQL);
      stmtDelete.setString(1, strNewGroup);
      // The delete runs before the update so a user never has two rows in the new group. Example:
      // user U is in G1 and G2 and is moved from G1 to G2. The delete removes (G2,U), and the
      // update turns (G1,U) into (G2,U), leaving one row.
      for (int iIndex = 0; iIndex < vtUser.size(); iIndex++) {
        String strUserID = (String)vtUser.elementAt(iIndex);
        stmtDelete.setString(2, strUserID);
        stmtDelete.executeUpdate();
        stmtUpdate.setString(3, strUserID);
        stmtUpdate.executeUpdate();
      } 
      AppAuthenticator.notifyAuthenticationChanged(this.mcnMain);
      this.mcnMain.commit();
    }
    catch (Exception e) {
      this.mcnMain.rollback();
      throw e;
    } finally {
      Database.closeObject(stmtUpdate);
      Database.closeObject(stmtDelete);
      close();
    } 
  }

  /**
   * Adds each user to NEW_GROUP and keeps their other memberships. stmtUpdate holds the INSERT.
   */
  public void copyUser() throws Exception {
    String strNewGroup = this.request.getString("NEW_GROUP");
    Vector vtUser = this.request.getVector("USER");
    PreparedStatement stmtUpdate = null;
    PreparedStatement stmtDelete = null;
    try {
      open(false);
      String strSQL = "INSERT INTO AM_GROUP_USER(GROUP_ID,USER_ID) VALUES(?,?)";
      stmtUpdate = this.mcnMain.prepareStatement(strSQL);
      stmtUpdate.setString(1, strNewGroup);
      strSQL = "DELETE AM_GROUP_USER WHERE GROUP_ID=? AND USER_ID=?";
      stmtDelete = this.mcnMain.prepareStatement(strSQL);
      stmtDelete.setString(1, strNewGroup);
      // Deleting first means copying a user who is already a member deletes and reinserts one row,
      // so no duplicate (GROUP_ID,USER_ID) is inserted.
      for (int iIndex = 0; iIndex < vtUser.size(); iIndex++) {
        String strUserID = (String)vtUser.elementAt(iIndex);
        stmtDelete.setString(2, strUserID);
        stmtDelete.executeUpdate();
        stmtUpdate.setString(2, strUserID);
        stmtUpdate.executeUpdate();
      } 
      AppAuthenticator.notifyAuthenticationChanged(this.mcnMain);
      this.mcnMain.commit();
    }
    catch (Exception e) {
      this.mcnMain.rollback();
      throw e;
    } finally {
      Database.closeObject(stmtUpdate);
      Database.closeObject(stmtDelete);
      close();
    } 
  }

  /**
   * Takes the first column of the first row. On an exception it rolls back and does not rethrow,
   * so mstrPassDur keeps its earlier value.
   */
  public void getPassExpireDuration() throws Exception {
    try {
      open(false);
      Vector vtTemp = Database.executeQuery(this.mcnMain, "SELECT VALUE FROM AM_GLOBAL_PROPERTY WHERE NAME='PASSWORD_EXPIRE_DURATION'");
      if (vtTemp.size() > 0) {
        this.mstrPassDur = ((Vector)vtTemp.elementAt(0)).elementAt(0).toString();
      }
    }
    catch (Exception e) {
      this.mcnMain.rollback();
    } finally {
      close();
    } 
  }

  /**
   * Works like getPassExpireDuration but fills mstrPassLength from MINIMUM_PASSWORD_LENGTH.
   */
  public void getPasswordMinimumLength() throws Exception {
    try {
      open(false);
      Vector vtTemp = Database.executeQuery(this.mcnMain, "SELECT VALUE FROM AM_GLOBAL_PROPERTY WHERE NAME='MINIMUM_PASSWORD_LENGTH'");
      if (vtTemp.size() > 0) {
        this.mstrPassLength = ((Vector)vtTemp.elementAt(0)).elementAt(0).toString();
      }
    }
    catch (Exception e) {
      this.mcnMain.rollback();
    } finally {
      close();
    } 
  }

  /**
   * Adds both password fields after the parent's values, so the caller receives "" for any value
   * that was not loaded.
   */
  @Override
  protected void storeParameter() {
    super.storeParameter();
    this.response.setString("mstrPassDur", this.mstrPassDur);
    this.response.setString("mstrPassLength", this.mstrPassLength);
  }
}
