/*
 * Wraps an HTTP status code and response body in an IOException; the message keeps only the body's
 * first 300 characters.
 */
package cn.solvelor.oraltrainer.sdk

import java.io.IOException

class UserApiException(val statusCode: Int, responseBody: String) : IOException(
    "HTTP $statusCode: ${responseBody.take(300)}",
)
