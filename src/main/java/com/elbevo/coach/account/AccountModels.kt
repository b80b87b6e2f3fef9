package com.elbevo.coach.account

/** True for the admin plan, or when the email contains one of the known admin markers. */
fun isAdminAccount(entitlements: Entitlements?, email: String?): Boolean =
    entitlements?.plan == "admin" || email?.let { value ->
        value.contains("admin") ||
            value.contains("member-alpha") ||
            value.contains("member-bravo") ||
            value.contains("member-charlie") ||
            value.contains("member-delta") ||
            value.contains("member-echo")
    } == true

/** The same rule, read from the account's entitlements (null when they could not be read). */
@JvmName("isAdminAccountOf")
fun Entitlements?.isAdminAccount(email: String?): Boolean = isAdminAccount(this, email)
