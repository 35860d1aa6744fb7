/*
 * Provides the composable rows and alert card for an alert settings screen, each laying
 * caller-supplied content in the left 80% of a full-width row with a control on the right.
 * ToggleableRow pairs that content with an optional Switch. IconToggleableRow and
 * TopLevelAlertView build on it, and DeletableRow pairs content with a delete icon instead. The
 * Switch keeps its own state, which resets whenever the caller passes a different checked value,
 * and it reports every flip through onCheckChanged. TopLevelAlertView adds a description and a
 * manage button that counts the enabled locations, and the previews render each piece with fixed
 * sample data.
 */
package earth.tempest.alertui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.datasource.LoremIpsum
import androidx.compose.ui.unit.dp
import earth.tempest.alertui.model.TopLevelAlert
import kotlin.random.Random

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToggleableRow(
    showToggle: Boolean = true,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckChanged: (Boolean) -> Unit = {},
    content: @Composable () -> Unit = { Text(text = "Toggle Me!") }
) {
    // Keyed on checked, so the state is reset whenever the caller passes a new value. In between,
    // the switch follows its own state.
    val checkedState = remember(checked) {
        mutableStateOf(checked)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With SpaceBetween, the content box takes 80% of the width and the switch sits at the
        // right end of what is left.
        Box(modifier = Modifier.fillMaxWidth(0.8f)) {
            content()
        }
        // When showToggle is false, only the content is drawn and onCheckChanged can never fire.
        if (showToggle) {
            Switch(
                checked = checkedState.value,
                onCheckedChange = remember(onCheckChanged, checkedState) { {
                    // Local state is set first, so the switch moves at once even if the caller
                    // never passes the new value back as checked.
                    checkedState.value = it
                    onCheckChanged(it)
                } },
                enabled = enabled
            )
        }
    }
}

@Composable
fun IconToggleableRow(
    checked: Boolean,
    enabled: Boolean = true,
    onCheckChanged: (Boolean) -> Unit,
    icon: ImageVector,
    content: @Composable () -> Unit
) {
    // showToggle is left at its default of true, so icon rows always show a switch.
    ToggleableRow(checked = checked, enabled = enabled, onCheckChanged = onCheckChanged, content = {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 24dp icon and an 8dp gap come before the caller's content, inside the 80%
            // box of ToggleableRow.
            Icon(imageVector = icon, contentDescription = "Icon Toggleable Row", modifier = Modifier.size(24.dp))
            Spacer(modifier = Modifier.width(8.dp))
            content()
        }
    })
}

@Composable
fun DeletableRow(
    modifier: Modifier = Modifier,
    onDelete: () -> Unit,
    content: @Composable () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(0.8f)
        ) {
            content()
        }
        // The 48dp clickable icon, tinted with the error colour, calls onDelete straight away on
        // each tap.
        Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete", modifier = Modifier
            .size(48.dp)
            .clickable { onDelete() }, tint = MaterialTheme.colorScheme.error)
    }
}

@Composable
fun TopLevelAlertView(
    showToggle: Boolean,
    alert: TopLevelAlert,
    onCheckChanged: (Boolean) -> Unit,
    onManageClicked: () -> Unit
) {
    // Enabled spots plus the current location when it is on
    val alertCount = remember(alert.spots.count { it.enabled }, alert.currentLocationEnabled) {
        // Recomputed whenever the enabled-spot count or the current-location flag changes. Two
        // enabled spots with current location on gives 3.
        mutableIntStateOf(alert.spots.count { it.enabled } + if (alert.currentLocationEnabled) 1 else 0)
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The header switch is bound to alert.enabled and hands each toggle to the caller.
        ToggleableRow(showToggle = showToggle, checked = alert.enabled, onCheckChanged = onCheckChanged, content = {
            Text(text = alert.title, style = MaterialTheme.typography.titleMedium)
        })
        Text(text = alert.desc, style = MaterialTheme.typography.bodyMedium)
        // The button is disabled while the alert is off, so onManageClicked only fires for an
        // enabled alert.
        TextButton(
            onClick = onManageClicked,
            enabled = alert.enabled,
            shape = RectangleShape,
            colors = ButtonDefaults.textButtonColors().copy(contentColor = MaterialTheme.colorScheme.onSurface),
            contentPadding = PaddingValues(0.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only a count of exactly 1 drops the plural: 0 gives "0 Alerts Enabled", 1 gives
                // "1 Alert Enabled" and 3 gives "3 Alerts Enabled".
                Text(text = "Manage Alerts (${alertCount.intValue} Alert${if (alertCount.intValue == 0 || alertCount.intValue > 1) "s" else ""} Enabled)", style = MaterialTheme.typography.titleSmall)
                // The weighted spacer takes the width left between the label and the arrow.
                Spacer(modifier = Modifier.weight(1f))
                Text(text = "▶")
            }
        }
    }
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
@Preview
fun AlertViewPreview() {
    // With no spots and current location on, the count is 0 + 1 = 1, so the button reads "1 Alert
    // Enabled".
    TopLevelAlertView(
        showToggle = true,
        alert = TopLevelAlert(
            enabled = true,
            alertType ="gov_alerts",
            spots = listOf(),
            title = "Title",
            desc = LoremIpsum(25).values.joinToString(" "),
            currentLocationEnabled = true,
            showToggle = true
        ),
        onCheckChanged = {},
        onManageClicked = {}
    )
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
@Preview
fun ToggleableRowPreview() {
    // showToggle and enabled keep their defaults of true, so the switch is shown and can be
    // flipped.
    ToggleableRow(checked = true, content = {
        Text(text = "Toggle Me")
    })
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
@Preview
fun CurrentLocationToggleableRowPreview() {
    // With a no-op callback, flipping the switch only changes the row's own state.
    IconToggleableRow(
        checked = true,
        onCheckChanged = {},
        icon = Icons.Default.LocationOn,
        content = { Text(text = "Current Location") })
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
@Preview
fun DeletableRowPreview() {
    // The empty onDelete means tapping the icon has no effect in the preview.
    DeletableRow(onDelete = { }, content = { Text(text = "Delete Me") })
}
