/*
 * Shows the sleep screen: a 96-size Gem, the current time as HH:mm, and a Wake text that calls
 * onWake when tapped. The time is kept as a remembered millisecond state, and a launched loop
 * refreshes it at each minute boundary. The formatted string is rebuilt only when that state
 * changes, so the clock text updates once per minute and not on every recomposition.
 */
package com.calvelix.os.ui.surface

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.calvelix.os.ui.gem.Gem
import com.calvelix.os.ui.gem.GemState
import com.calvelix.os.ui.theme.OpalColors
import com.calvelix.os.ui.theme.OpalType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

// ---------------------------------------------------------------------------
// Sleep surface — dim gem, clock and a wake control
// ---------------------------------------------------------------------------

@Composable
fun SleepSurface(
    gemState: GemState,
    onWake: () -> Unit,
) {
    // Milliseconds since the epoch. It is set here on first composition, and after that only the
    // loop below sets it.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the loop starts once when the surface enters composition and is cancelled
    // when it leaves, so it needs no exit condition.
    LaunchedEffect(Unit) {
        // Waits until the next whole minute, so the clock turns over with the system clock.
        while (true) {
            // Example: now = 125_000 ms gives 125_000 % 60_000 = 5_000, so the loop waits 55_000
            // ms and wakes at 180_000, the start of the next minute.
            delay(60_000L - now % 60_000L)
            // The clock is read again rather than adding 60 s, so a late wake-up does not build up
            // drift. The next delay is computed from this fresh value.
            now = System.currentTimeMillis()
        }
    }
    // HH gives a 24-hour clock. A new formatter is made only when now changes, which is once per
    // loop pass.
    val time = remember(now) { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now)) }

    // The background box fills the whole screen. The column's systemBarsPadding keeps the gem,
    // clock and Wake control clear of the status and navigation bars.
    Box(modifier = Modifier.fillMaxSize().background(OpalColors.sleepBackground)) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Gem(state = gemState, size = 96f)
            Spacer(modifier = Modifier.height(32.dp))
            Text(time, style = OpalType.displayLarge, color = OpalColors.sleepClock)
            Spacer(modifier = Modifier.height(48.dp))
            // Wake is plain text made clickable. Clip before clickable bounds the ripple to the 8
            // dp corners, and the trailing padding enlarges the tap area.
            Text(
                "Wake",
                style = OpalType.label,
                color = OpalColors.muted,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onWake() }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
