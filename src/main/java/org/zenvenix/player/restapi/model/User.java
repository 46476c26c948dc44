/*
 * Gson fills the private fields by reflection using their SerializedName keys. The getters and
 * setters only read and write those fields. The exception is getAppRole, which chooses between
 * app_roles and role. A User changed through a setter changes only in memory; the stored copy
 * changes only when it is saved again.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The signed-in user as the login reply carries it, stored as JSON by AppSessionManager. A Java
 * bean, so Kotlin callers can use both property syntax (user.firstName) and getters
 * (user.getFirstName()). accesstoken and refreshtoken use the same keys as TokenApiData.
 */
public class User {

    /**
     * The SerializedName strings, not the Java names, are the JSON keys. Fields can be renamed
     * freely, but the strings must match the server reply and the JSON already stored, or those
     * values read back as null.
     */
    @SerializedName("accesstoken")
    private String accesstoken;

    @SerializedName("refreshtoken")
    private String refreshtoken;

    /**
     * Appended as-is to every CDN URL (images, audio, video, files).
     */
    @SerializedName("cdn_signature")
    private String cdnSignature;

    @SerializedName("organization_id")
    private String organizationId;

    @SerializedName("user_key")
    private String userKey;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("user_email")
    private String userEmail;

    @SerializedName("image_url")
    private String imageUrl;

    /**
     * Only name and image_url are mapped; Gson ignores any other key of the organization object.
     */
    @SerializedName("organization")
    private Organization organization;

    /**
     * The fallback of getAppRole; setRole changes it for every application that has no app_roles
     * entry.
     */
    @SerializedName("role")
    private String role;

    /**
     * The role received at login; role itself may later be replaced by the role of one
     * application.
     */
    @SerializedName("original_role")
    private String original_role;

    /**
     * Role per application, keyed by application_id, for applications where it differs from role.
     */
    @SerializedName("app_roles")
    private Map<String, String> appRoles;

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public String getRefreshtoken() {
        return refreshtoken;
    }

    public void setRefreshtoken(String refreshtoken) {
        this.refreshtoken = refreshtoken;
    }

    public String getCdnSignature() {
        return cdnSignature;
    }

    public void setCdnSignature(String cdnSignature) {
        this.cdnSignature = cdnSignature;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * The underscore matches the field, so Kotlin sees this property as original_role.
     */
    public String getOriginal_role() {
        return original_role;
    }

    public void setOriginal_role(String original_role) {
        this.original_role = original_role;
    }

    /**
     * The user's role in the given application: its entry in app_roles, or role when the
     * application has none.
     */
    public String getAppRole(String applicationId) {
        // containsKey is used instead of a null check on get, so an entry mapped to null returns
        // null instead of falling back to role. Example: with app_roles {"a1": "admin"} and role
        // "viewer", a1 gives "admin", while a2 and a null id give "viewer".
        if (appRoles != null && applicationId != null && appRoles.containsKey(applicationId)) {
            return appRoles.get(applicationId);
        }
        return role;
    }

    /**
     * Static nested, so Gson builds it without a User instance; it is a separate type from
     * OrgJsonResponse.Organization.
     */
    public static class Organization {

        @SerializedName("name")
        private String name;

        @SerializedName("image_url")
        private String imageUrl;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }
}
