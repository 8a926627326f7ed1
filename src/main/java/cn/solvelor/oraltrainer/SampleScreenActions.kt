/*
 * Merges all screen action interfaces so one object can serve every screen.
 */
package cn.solvelor.oraltrainer

interface SampleScreenActions :
    ModuleTabActions,
    CourseScreenActions,
    TrainScreenActions,
    ReadingScreenActions,
    TestScreenActions,
    MineScreenActions
