/*
 * The five modules of the app's bottom tab bar; the shared screen state keeps the active one.
 */
package cn.solvelor.oraltrainer

enum class Module {
    COURSE,
    TRAIN,
    READING,
    TEST,
    MINE,
}
