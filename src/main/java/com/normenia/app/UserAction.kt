/*
 * Enumerates eight user actions, from Query through Whois.
 */
package com.normenia.app

enum class UserAction {
    Query, Op, DeOp, Voice, DeVoice, Kick, Ban, Whois
}
