/*
 * The bottom tab bar's action: a tap on a module's tab.
 */
package cn.solvelor.oraltrainer

interface ModuleTabActions {
    fun onModuleSelected(module: Module)
}
