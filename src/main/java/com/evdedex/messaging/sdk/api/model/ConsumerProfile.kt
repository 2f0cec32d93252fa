package com.evdedex.messaging.sdk.api.model

import com.evdedex.infra.log.LPLog
import com.evdedex.messaging.model.UserProfile

data class ConsumerProfile(
    val firstName: String?,
    val lastName: String?,
    val nickname: String?,
    val phoneNumber: String?,
    val avatarUrl: String?
) {
    companion object {
        private const val TAG = "ConsumerProfile"
    }

    /**
     * A builder for ConsumerProfile class.
     *
     * @param firstName     Consumer's first name.
     * @param lastName      Consumer's last name.
     * @param nickname      Consumer's nick name.
     * @param phoneNumber   Consumer's phone number.
     * @param avatarUrl     Consumer's avatar URL.
     */
    class Builder {

        /**
         * All fields start null; build() never checks them, so a Builder with nothing set yields a
         * profile of five nulls.
         */
        private var firstName: String? = null
        private var lastName: String? = null
        private var nickname: String? = null
        private var phoneNumber: String? = null
        private var avatarUrl: String? = null

        /**
         * Each setter returns the same Builder, so calls chain; a later call to the same field
         * overwrites an earlier one.
         */
        fun firstName(firstName: String?) = apply { this.firstName = firstName }
        fun lastName(lastName: String?) = apply { this.lastName = lastName }
        fun nickname(nickname: String?) = apply { this.nickname = nickname }
        fun phoneNumber(phoneNumber: String?) = apply { this.phoneNumber = phoneNumber }
        fun avatarUrl(avatarUrl: String?) = apply { this.avatarUrl = avatarUrl }

        // Setter-named alias of firstName()
        fun setFirstName(firstName: String?) = apply { this.firstName = firstName }

        // Setter-named alias of lastName()
        fun setLastName(lastName: String?) = apply { this.lastName = lastName }

        // Setter-named alias of nickname()
        fun setNickname(nickname: String?) = apply { this.nickname = nickname }

        // Setter-named alias of phoneNumber()
        fun setPhoneNumber(phoneNumber: String?) = apply { this.phoneNumber = phoneNumber }

        // Setter-named alias of avatarUrl()
        fun setAvatarUrl(avatarUrl: String?) = apply { this.avatarUrl = avatarUrl }

        fun build() = ConsumerProfile(firstName, lastName, nickname, phoneNumber, avatarUrl)

    }

    /**
     * Runs for every instance, including copy() and the Builder; mask() keeps the personal fields
     * out of the verbose log.
     */
    init {
        LPLog.v(TAG, "Built a ${LPLog.mask(this)}")
    }

    /**
     * UserProfile takes phoneNumber before nickname, the reverse of this class, so reordering
     * either list would silently swap the two values.
     */
    fun toUserProfile() = UserProfile(
        firstName,
        lastName,
        phoneNumber,
        nickname,
        avatarUrl
    )

}
