package com.course.finder.alinui

import com.alibaba.fastjson.JSONObject

/**
 * Builds the ticket that the NUI SDK authenticates with, from the app key and token that Flutter
 * hands in.
 */
object Auth {
    enum class GetTicketMethod {
        /**
         * A token got by the client, for the cloud's online features.
         */
        GET_TOKEN_IN_CLIENT_FOR_ONLINE_FEATURES
    }

    private var appKey: String = ""
    private var token: String = ""

    fun setAppKey(appKey: String) {
        this.appKey = appKey
    }

    fun setToken(token: String) {
        this.token = token
    }

    fun getTicket(method: GetTicketMethod): JSONObject {
        val ticket = JSONObject()
        ticket["app_key"] = appKey
        ticket["token"] = token
        // 运行模式：在线功能
        ticket["service_mode"] = when (method) {
            GetTicketMethod.GET_TOKEN_IN_CLIENT_FOR_ONLINE_FEATURES -> "1"
        }
        return ticket
    }
}
