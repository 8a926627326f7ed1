/*
 * IOException that exposes the HTTP status and puts the response body in its message.
 */
package cn.solvelor.oraltrainer.sdk

import java.io.IOException

class VideoCatalogApiException(
    val statusCode: Int,
    responseBody: String
) : IOException("Video catalog API returned HTTP $statusCode: $responseBody")
