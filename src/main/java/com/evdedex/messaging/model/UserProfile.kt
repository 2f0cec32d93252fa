package com.evdedex.messaging.model

import com.evdedex.infra.log.LPLog
import com.evdedex.infra.log.LPMobileLog

data class UserProfile(
    /**
     * The user's first name
     */
    val firstName: String?,
    /**
     * The user's last name
     */
    val lastName: String?,
    /**
     * The user's phone number
     */
    val phoneNumber: String?,
    /**
     * The user's nickname
     */
    val nickname: String?,
    /**
     * The user's avatar url
     */
    val avatarUrl: String?
) {

    init {
        // It runs on each construction, including copy() and build(); mask() keeps the personal
        // fields out of the log.
        LPMobileLog.v(TAG, "Built a ${LPLog.mask(this)}")
    }

    /**
     * Any field left unset stays null, so build() with no calls gives an all-null profile. Each
     * build() call makes a new instance.
     */
    class Builder {
        private var firstName: String? = null
        private var lastName: String? = null
        private var phoneNumber: String? = null
        private var nickname: String? = null
        private var avatarUrl: String? = null

        /**
         * The user's first name
         */
        fun firstName(firstName: String?): Builder = apply { this.firstName = firstName }

        /**
         * The user's last name
         */
        fun lastName(lastName: String?): Builder = apply { this.lastName = lastName }

        /**
         * The user's nickname
         */
        fun nickname(nickname: String?): Builder = apply { this.nickname = nickname }

        /**
         * The user's phone number
         */
        fun phoneNumber(phoneNumber: String?): Builder = apply { this.phoneNumber = phoneNumber }

        /**
         * The user's avatar url
         */
        fun avatarUrl(avatarUrl: String?): Builder = apply { this.avatarUrl = avatarUrl }

        /**
         * Arguments follow constructor order, in which phoneNumber comes before nickname; all are
         * nullable Strings, so a swap here would still compile.
         */
        fun build(): UserProfile = UserProfile(firstName, lastName, phoneNumber, nickname, avatarUrl)
    }

    companion object {
        private const val TAG = "UserProfile"
    }

}
