/*
 * Builds an alert settings screen inside a Surface. A full-width tappable row hands its taps to
 * onCalvaRixClick. Below it, a toggle row for government alerts shows a checked value from local
 * state seeded by govAlertsEnabled, and its changes go straight to onGovernmentAlertsCheckChanged.
 * A preview renders the screen with a random starting toggle value.
 */
package earth.tempest.alertui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlin.random.Random

@Composable
fun AlertConfigurationScreen(
    modifier: Modifier = Modifier,
    govAlertsEnabled: Boolean = false,
    onCalvaRixClick: () -> Unit = {},
    onGovernmentAlertsCheckChanged: (Boolean) -> Unit,
) {
    // remember has no key, so the state takes govAlertsEnabled only on first composition and later
    // values of that parameter are not picked up; nothing in this function writes the state.
    val checkState = remember { mutableStateOf(govAlertsEnabled) }

    Surface(modifier = modifier) {
        Column() {
            // Remembering the click lambda keyed on onCalvaRixClick keeps the same instance
            // across recompositions until the callback itself changes.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(onCalvaRixClick) { { onCalvaRixClick() } })
                    .padding(top = 16.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Wind Alert")
                // Weight 1 takes all leftover row width, pushing the arrow glyph to the far end.
                Spacer(Modifier.weight(1F))
                Text("\u25B6")
            }

            Spacer(Modifier.height(8.dp))

            // The checked value comes from checkState alone, while check changes are passed
            // straight to the caller's callback.
            ToggleableRow(
                checked = checkState.value,
                onCheckChanged = onGovernmentAlertsCheckChanged
            ) {
                Text(text = "Alerts from government institutions")
            }
        }
    }
}

@Preview
@Composable
fun AlertConfigurationScreenPreview() {
    Box(modifier = Modifier.padding(32.dp)) {
        // Random.nextBoolean makes each preview render start either checked or unchecked.
        AlertConfigurationScreen(
            govAlertsEnabled = Random.nextBoolean(),
            onCalvaRixClick = {},
            onGovernmentAlertsCheckChanged = {}
        )
    }
}
