/*
 * Groups the scored segments of one share under its share id, video hash and title.
 */
package cn.solvelor.oraltrainer.sdk

data class DubShareDetail(
    val shareId: String,
    val videoHash: String,
    val title: String,
    val segments: List<DubShareSegmentDetail>
)
