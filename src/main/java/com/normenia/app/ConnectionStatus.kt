/*
 * Three connection states; the class is sealed, so a when over them needs no else branch.
 */
package com.normenia.app

sealed class ConnectionStatus {
    object Disconnected : ConnectionStatus()
    object Connecting : ConnectionStatus()
    object Connected : ConnectionStatus()
}
