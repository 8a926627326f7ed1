/*
 * Actions the course page forwards: refreshing courses and selecting one.
 */
package cn.solvelor.oraltrainer

import cn.solvelor.oraltrainer.sdk.TrainingVideoSummary

/** 课程页面的用户动作。 */
interface CourseScreenActions {
    fun onRefreshCourses()
    fun onSelectCourse(video: TrainingVideoSummary)
}
