/*
 * Merges all screen action interfaces so one object can serve every screen.
 */
package cn.solvelor.oraltrainer

internal interface SampleScreenActions :
    ModuleTabActions,
    CourseScreenActions,
    TrainScreenActions,
    ReadingScreenActions,
    TestScreenActions,
    MineScreenActions
