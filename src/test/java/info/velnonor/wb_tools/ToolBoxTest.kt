/*
 * Checks how ToolBox is assembled. The default box built from ToolFactory fills every tool, the
 * app's box from AppModule carries only some, and reading a tool that a box lacks throws
 * ToolNotInitializedException. Builder setters return the builder, so calls can chain.
 */
package info.velnonor.wb_tools

import info.velnonor.device.service.di.AppModule
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToolBoxTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun defaultBoxHoldsEveryTool() {
        val factory = ToolFactory(app)
        val box = ToolBox.getDefaultToolBox(factory)
        listOf(box.systemPropertiesTool, box.systemSettingsTool, box.rootTool, box.fileTool,
            box.shellCommandExecutor, box.urlTool).forEach { assertNotNull(it) }
        // The factory keeps one device tool and makes the others afresh.
        assertSame(factory.deviceTool, box.deviceTool)
        assertNotSame(factory.urlTool, box.urlTool)
    }

    @Test
    fun absentToolThrows() {
        // The app's box carries only the file and URL tools.
        val appBox = AppModule.provideToolBox(app)
        assertNotNull(appBox.fileTool)
        assertNotNull(appBox.urlTool)
        assertThrows(ToolNotInitializedException::class.java) { appBox.rootTool }
        assertThrows(ToolNotInitializedException::class.java) { appBox.shellCommandExecutor }

        val urlTool = UrlTool()
        // The second urlTool call replaces the first, so build returns the last tool given.
        val builder = ToolBox.Builder().urlTool(UrlTool()).urlTool(urlTool)
        assertSame(urlTool, builder.build().urlTool)
        // A tool never set on the builder throws when read instead of returning null.
        assertThrows(ToolNotInitializedException::class.java) { builder.build().deviceTool }
    }
}
