/*
 * Holds an Otp row with an id, a session id as a plain Integer, the code as a String, its
 * generation time and an owner string. Instances come from an Entity or a named DBag entry; each
 * getter returns null and each setter discards its value.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;

public class S_SYS_Otp {

    public static S_SYS_Otp create(Entity entity) {
        return null;
    }

    public static S_SYS_Otp create(DBag bag, String name) {
        return null;
    }

    public static S_SYS_Otp getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getOtp_Id() {
        return null;
    }

    public Integer getOtp_IdOr(Integer def) {
        return null;
    }

    public void setOtp_Id(Integer value) { }

    /**
     * Session_Id is a plain Integer here, so there is no link to S_SYS_Session or lookup by it.
     */
    public Integer getSession_Id() {
        return null;
    }

    public Integer getSession_IdOr(Integer def) {
        return null;
    }

    public void setSession_Id(Integer value) { }

    public String getOtpCode() {
        return null;
    }

    public String getOtpCodeOr(String def) {
        return null;
    }

    public void setOtpCode(String value) { }

    public Date getGenerationTime() {
        return null;
    }

    /**
     * Returns null whatever def is, so no age can be derived from it.
     */
    public Date getGenerationTimeOr(Date def) {
        return null;
    }

    public void setGenerationTime(Date value) { }

    public String getOwner() {
        return null;
    }

    public String getOwnerOr(String def) {
        return null;
    }

    public void setOwner(String value) { }
}
