package com.normenia.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// Action entries for the user selected in the side panel; each entry reports
// its action for the selected user and then clears the selection.
internal fun LazyListScope.userActionItems(
    onUserAction: (String, UserAction) -> Unit,
    selectedUserState: MutableState<String?>
) {
    // The delegate reads and writes through selectedUserState, so clearing the selection here also
    // clears it for every other reader of that state.
    var selectedUser by selectedUserState
    item {
        UserActionItem("Özel Mesaj Gönder", Icons.Default.Chat, { 
            // The selection must be non-null when an entry is clicked, or the non-null assertion
            // throws; the action is reported before clearing for the same reason.
            onUserAction(selectedUser!!, UserAction.Query)
            selectedUser = null
        })
    }
    item {
        UserActionItem("Op Ver (+o)", Icons.Default.Shield, { 
            onUserAction(selectedUser!!, UserAction.Op)
            selectedUser = null
        })
    }
    item {
        UserActionItem("Op Al (-o)", Icons.Default.Shield, { 
            onUserAction(selectedUser!!, UserAction.DeOp)
            selectedUser = null
        })
    }
    item {
        UserActionItem("Voice Ver (+v)", Icons.Default.Mic, { 
            onUserAction(selectedUser!!, UserAction.Voice)
            selectedUser = null
        })
    }
    item {
        UserActionItem("Voice Al (-v)", Icons.Default.MicOff, { 
            onUserAction(selectedUser!!, UserAction.DeVoice)
            selectedUser = null
        })
    }
    item { 
        UserActionItem("At (Kick)", Icons.Default.Gavel, { 
            onUserAction(selectedUser!!, UserAction.Kick)
            selectedUser = null
        }) 
    }
    item { 
        UserActionItem("Sustur (Ban ~mask)", Icons.Default.Block, { 
            // This entry and the next both send UserAction.Ban, so only the prefix on the target
            // string tells them apart.
            onUserAction("~${selectedUser!!}", UserAction.Ban)
            selectedUser = null
        }) 
    }
    item { 
        UserActionItem("Banı Kaldır (-b)", Icons.Default.CheckCircle, { 
            onUserAction("-b ${selectedUser!!}", UserAction.Ban)
            selectedUser = null
        }) 
    }
}
