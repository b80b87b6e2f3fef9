/*
 * Defines five user filter choices, each carrying a fixed string key in chave.
 */
package com.elbevo.coach.admin

enum class UserFilter(val chave: String) {
    ALL("admin.todos"),
    SUBSCRIBED("admin.subscritos"),
    FREE("admin.gratuitos"),
    ADMINS("admin.admins"),
    BANNED("admin.banido")
}
