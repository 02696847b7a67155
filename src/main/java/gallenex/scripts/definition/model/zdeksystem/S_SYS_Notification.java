/*
 * Holds a row with an id, the sender's session id as a plain Integer, a link to the sending
 * S_SYS_User, an emission time, a subject and a message. Static methods list or pick notifications
 * by sender user, and S_SYS_PermanentSession links to this type. All methods return null or ignore
 * their input.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;
import gallenex.scripts.definition.types.ExpendableObjectTable;

public class S_SYS_Notification {

    public static S_SYS_Notification create(Entity entity) {
        return null;
    }

    public static S_SYS_Notification create(DBag bag, String name) {
        return null;
    }

    public static S_SYS_Notification getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getNotification_Id() {
        return null;
    }

    public Integer getNotification_IdOr(Integer def) {
        return null;
    }

    public void setNotification_Id(Integer value) { }

    /**
     * The sender session is a raw Integer, unlike the sender user, so there is no S_SYS_Session
     * lookup for it.
     */
    public Integer getSenderSession_Id() {
        return null;
    }

    public Integer getSenderSession_IdOr(Integer def) {
        return null;
    }

    public void setSenderSession_Id(Integer value) { }

    public S_SYS_User getSenderUser_Id() {
        return null;
    }

    public S_SYS_User getSenderUser_IdOr(S_SYS_User def) {
        return null;
    }

    /**
     * Returns null rather than a table for any user.
     */
    public static ExpendableObjectTable allBySenderUser_Id(S_SYS_User detailKey) {
        return null;
    }

    public static S_SYS_Notification firstBySenderUser_Id(S_SYS_User detailKey) {
        return null;
    }

    /**
     * Takes the user's integer id while the getter returns S_SYS_User; the id is discarded.
     */
    public void setSenderUser_Id(Integer value) { }

    public Date getEmissionTime() {
        return null;
    }

    public Date getEmissionTimeOr(Date def) {
        return null;
    }

    public void setEmissionTime(Date value) { }

    public String getSubject() {
        return null;
    }

    public String getSubjectOr(String def) {
        return null;
    }

    public void setSubject(String value) { }

    public String getMessage() {
        return null;
    }

    public String getMessageOr(String def) {
        return null;
    }

    public void setMessage(String value) { }
}
