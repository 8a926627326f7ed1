package cn.solvelor.oraltrainer.sdk

import java.io.IOException

/**
 * Thrown when a remote assessment request fails, carrying the HTTP status and raw
 * response body.
 */
class RemoteAssessmentException(
    val statusCode: Int,
    responseBody: String
) : IOException("Remote assessment returned HTTP $statusCode: $responseBody")
