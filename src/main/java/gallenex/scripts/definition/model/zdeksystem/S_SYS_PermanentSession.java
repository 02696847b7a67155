/*
 * Holds a permanent session row with an id, a name, a link to the last acknowledged
 * S_SYS_Notification and the time of that acknowledgement. Static methods list or pick sessions by
 * that notification. Each method returns null or discards its input, so acknowledgement state is
 * not tracked here.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;
import gallenex.scripts.definition.types.ExpendableObjectTable;

public class S_SYS_PermanentSession {

    public static S_SYS_PermanentSession create(Entity entity) {
        return null;
    }

    public static S_SYS_PermanentSession create(DBag bag, String name) {
        return null;
    }

    public static S_SYS_PermanentSession getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getPermanentSession_Id() {
        return null;
    }

    public Integer getPermanentSession_IdOr(Integer def) {
        return null;
    }

    public void setPermanentSession_Id(Integer value) { }

    public String getName() {
        return null;
    }

    public String getNameOr(String def) {
        return null;
    }

    public void setName(String value) { }

    public S_SYS_Notification getLastAcknowledegedNotif_Id() {
        return null;
    }

    public S_SYS_Notification getLastAcknowledegedNotif_IdOr(S_SYS_Notification def) {
        return null;
    }

    /**
     * Returns null rather than the sessions pointing at the notification.
     */
    public static ExpendableObjectTable allByLastAcknowledegedNotif_Id(S_SYS_Notification detailKey) {
        return null;
    }

    public static S_SYS_PermanentSession firstByLastAcknowledegedNotif_Id(S_SYS_Notification detailKey) {
        return null;
    }

    /**
     * Takes the notification's integer id and discards it; setLastAcknowledgedNotifTime is a
     * separate call and the two are not kept in step here.
     */
    public void setLastAcknowledegedNotif_Id(Integer value) { }

    public Date getLastAcknowledgedNotifTime() {
        return null;
    }

    public Date getLastAcknowledgedNotifTimeOr(Date def) {
        return null;
    }

    public void setLastAcknowledgedNotifTime(Date value) { }
}
