/*
 * Holds one user's profile, with each property mapped to a snake_case JSON key through Gson's
 * SerializedName. Every constructor parameter has a default, so a profile can be built with no
 * arguments, and isPremium is computed from the stored membership and role.
 */
package cl.belmevio.authentication.domain.model

import com.google.gson.annotations.SerializedName

/**
 * Only phone, subscriptionExpiresAt and createdAt are nullable; every other field falls back to a
 * non-null default.
 */
data class UserProfile(
    @SerializedName("id") val id: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("full_name") val fullName: String = "",
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("company") val company: String = "Metbus",
    @SerializedName("favorite_route") val favoriteRoute: String = "506",
    @SerializedName("bus_unit_number") val busUnitNumber: String = "",
    @SerializedName("bio") val bio: String = "Conductor activo en Red Movilidad Santiago",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("role") val role: String = "conductor",
    @SerializedName("reputation_score") val reputationScore: Int = 0,
    @SerializedName("trips_completed") val tripsCompleted: Int = 0,
    @SerializedName("membership_type") val membershipType: String = "Gratuita",
    @SerializedName("is_subscribed") val isSubscribed: Boolean = false,
    @SerializedName("subscription_expires_at") val subscriptionExpiresAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
) {
    /**
     * Any one of three checks grants premium: membershipType equal to "Premium" in any case,
     * membershipType containing "VIP" anywhere (so "Plan vip" passes), or role "admin" whatever
     * the membership; the defaults "Gratuita" and "conductor" give false.
     */
    val isPremium: Boolean
        get() = membershipType.equals("Premium", ignoreCase = true) || 
                membershipType.contains("VIP", ignoreCase = true) || 
                role.equals("admin", ignoreCase = true)
}
