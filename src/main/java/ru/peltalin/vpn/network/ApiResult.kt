package ru.peltalin.vpn.network

/** Result wrapper. Network errors are expressed as [Failure] with a stable code. */
sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>
    /**
     * httpStatus is nullable so a failure can have no HTTP status; rawCode keeps the unmapped wire
     * string.
     */
    data class Failure(
        val httpStatus: Int?,
        val errorCode: ActivationErrorCode,
        val rawCode: String? = null,
    ) : ApiResult<Nothing>
}
