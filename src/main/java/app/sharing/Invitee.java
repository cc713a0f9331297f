/*
 * A folder member or invitee with an access right, read from the server's member list and sent
 * back when the members are set.
 */
package app.sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Invitee {

    @Expose(serialize = false)
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("right")
    private AccessRight right;

    @Expose(serialize = false)
    @SerializedName("accepted")
    private boolean accepted;

    public Invitee() {
    }

    /**
     * Starts with an empty name and accepted false, for a new invitation.
     */
    public Invitee(String email, AccessRight right) {
        this.email = email;
        this.name = "";
        this.right = right;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public AccessRight getRight() {
        return right;
    }

    public void setRight(AccessRight right) {
        this.right = right;
    }


    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
}
