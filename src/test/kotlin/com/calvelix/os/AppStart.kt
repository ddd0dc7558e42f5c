/*
 * Runs the app's launch path in a Robolectric test. It resolves this package's HOME activity,
 * builds and sets it up, and keeps following each activity that gets started inside the same
 * package until none is left. It then waits for Compose to settle and prints the last activity's
 * class name and every text string in the semantics tree. With the system property opal.setupDone
 * set to true, setup is marked complete before the first launch.
 */
package com.calvelix.os

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calvelix.os.ui.setup.SetupActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, as Android starts it: resolve the manifest's HOME activity,
 * launch it, follow each activity it hands over to, then print the text on screen.
 * Run by the README's start command; `-Dopal.setupDone=true` leaves setup as its Done does.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {

    /**
     * The rule starts empty: it sets no content itself and only finds the Compose hierarchies of
     * the activities launched below.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // This must run before the HOME activity is built, because the launch chain starts right
        // after.
        if (System.getProperty("opal.setupDone") == "true") SetupActivity.markSetupComplete(app)

        // setPackage limits resolution to this app's own HOME activity. The !! on the next line
        // fails the test at once if the manifest declares none.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(home, 0)!!.activityInfo
        // setClassName gives the intent an explicit component, and the loop reads that component
        // back to find the class to build.
        var intent: Intent? = home.setClassName(info.packageName, info.name)
        var activity: Activity? = null
        while (intent != null) {
            // The component's class name is loaded by reflection. The cast to Class<Activity>
            // can't be checked at runtime, which is why the warning is suppressed.
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start and resume, so any activity it
            // starts along the way is recorded by the time this returns.
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            // nextStartedActivity takes the next recorded start. An intent for another package, or
            // no intent at all, ends the loop and leaves the last activity built here as the one
            // printed.
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }
        }
        compose.waitForIdle()

        println("== ${activity!!.javaClass.simpleName}")
        // useUnmergedTree keeps each text node separate instead of folding strings into merged
        // parents. Each window has its own root, so all of them are walked.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printText(it) }
    }

    /**
     * A depth-first walk that prints a node's own text before its children's, so lines come out in
     * tree order.
     */
    private fun printText(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        // EditableText holds the contents of text fields, which are not in the Text property.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        node.children.forEach { printText(it) }
    }
}
