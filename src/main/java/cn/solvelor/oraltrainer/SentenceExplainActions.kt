/*
 * The explain button shared by the train and test screens: asks for an AI explanation of the
 * sentence now playing.
 */
package cn.solvelor.oraltrainer

interface SentenceExplainActions {
    fun onExplainCurrentSentence()
}
