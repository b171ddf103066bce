/*
 * Holds one server's address, its flags and its minute settings, and turns a JSON array into a
 * list of servers. Every field defaults to zero, empty or false, so VpnServerBean() is an empty
 * server.
 */
package com.gulman.bean

import org.json.JSONArray

class VpnServerBean(
    val id: Int = 0,
    val name: String = "",
    val countryCode: String = "",
    val host: String = "",
    val port: Int = 0,
    val isVip: Boolean = false,
    val isDefault: Boolean = false,
    val connectMinutes: Int = 0,
    val rewardMinutes: Int = 0,
    val addTimeMinutes: Int = 0
) {
    companion object {
        /** The server list: a JSON array of servers; a malformed one throws. */
        fun parseList(json: String): List<VpnServerBean> {
            val array = JSONArray(json)
            return (0 until array.length()).map {
                val server = array.getJSONObject(it)
                // isVip and isDefault may be absent and then read as false. Every other key is
                // required, and a missing or unconvertible one throws JSONException.
                VpnServerBean(
                    server.getInt("id"), server.getString("name"), server.getString("countryCode"),
                    server.getString("host"), server.getInt("port"), server.optBoolean("isVip"),
                    server.optBoolean("isDefault"), server.getInt("connectMinutes"),
                    server.getInt("rewardMinutes"), server.getInt("addTimeMinutes")
                )
            }
        }
    }
}
