package ru.peltalin.vpn.model

/**
 * Classifies why a connect attempt failed, so the UI can show a
 * matching hint.
 */
enum class ErrorCategory {
    NO_INTERNET_BEFORE_VPN,
    SERVER_UNREACHABLE,
    /**
     * ConnectVerdict may promote this to PRIVATE_DNS_CONFLICT, so checks for this category should
     * handle that one too.
     */
    TUNNEL_UP_BUT_NO_INTERNET,
    /**
     * The tunnel came up but traffic fails, with the system Private DNS
     * suspected as the cause. Produced from [TUNNEL_UP_BUT_NO_INTERNET]
     * after a failed first connect.
     */
    PRIVATE_DNS_CONFLICT,
    VPN_PERMISSION_DENIED,
    ANOTHER_VPN_ACTIVE,
    PROFILE_REJECTED,
    API_TEMPORARY,
    CORE_START_FAILED,
    UNKNOWN,
}
