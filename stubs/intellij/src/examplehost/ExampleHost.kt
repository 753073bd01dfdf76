// Stand-in da plataforma IntelliJ: o programa de exemplo que faz o papel da IDE. Abre uma pasta
// como projeto, lê o META-INF/plugin.xml do plugin e cria o que ele registra (janelas de
// ferramentas, ações nos menus e no menu do editor, a página de configurações) e roda as atividades
// de início. Uso: examplehost.ExampleHostKt <pasta>.
package examplehost

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.system.exitProcess
import org.w3c.dom.Element

/** Os elementos do plugin.xml que o host lê. */
class PluginXml private constructor(private val doc: org.w3c.dom.Document) {
    fun all(tag: String): List<Element> = doc.getElementsByTagName(tag).let { l -> List(l.length) { l.item(it) as Element } }

    companion object {
        fun load() = PluginXml::class.java.getResourceAsStream("/META-INF/plugin.xml")!!
            .use { PluginXml(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)) }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> newInstance(className: String): T = Class.forName(className).getDeclaredConstructor().newInstance() as T

/** Abre [dir] como projeto e registra nele as janelas de ferramentas do plugin.xml. */
fun openProject(dir: File, xml: PluginXml): Project {
    val project = Project(dir.canonicalPath)
    for (tw in xml.all("toolWindow")) {
        // Only the id and factoryClass attributes are read, so any anchor or other toolWindow
        // attribute in plugin.xml is ignored here, unlike the IDE, which places the window by its
        // anchor.
        ToolWindowManager.getInstance(project).registerToolWindow(tw.getAttribute("id"), newInstance(tw.getAttribute("factoryClass")))
    }
    return project
}

/** Cada postStartupActivity roda numa thread do pool, como faz a IDE. */
fun runStartupActivities(project: Project, xml: PluginXml) {
    for (e in xml.all("postStartupActivity")) {
        val activity: ProjectActivity = newInstance(e.getAttribute("implementation"))
        ApplicationManager.getApplication().executeOnPooledThread {
            val run: suspend () -> Unit = { activity.execute(project) }
            run.startCoroutine(Continuation(EmptyCoroutineContext) { r -> r.exceptionOrNull()?.printStackTrace() })
        }
    }
}

fun main(args: Array<String>) {
    val dir = File(args.firstOrNull() ?: ".")
    require(dir.isDirectory) { "uso: examplehost.ExampleHostKt <pasta do projeto>" }
    val xml = PluginXml.load()
    val project = openProject(dir, xml)
    SwingUtilities.invokeAndWait { mainWindow(project, xml) }
    runStartupActivities(project, xml)
}

/** Janela principal: menus (Arquivo e os grupos do plugin), abas de editor e o menu do editor. */
fun mainWindow(project: Project, xml: PluginXml) {
    val editors = FileEditorManager.getInstance(project)
    val frame = JFrame("${File(project.basePath!!).name} — host de exemplo do Imaginne")
    // The data context carries only the editor under CommonDataKeys.EDITOR, so an action asking
    // for other keys such as VIRTUAL_FILE gets nothing, unlike the IDE.
    fun event() = AnActionEvent(project, mapOf(CommonDataKeys.EDITOR to editors.selectedTextEditor))
    val items = mutableListOf<Pair<JMenuItem, AnAction>>()
    fun item(text: String, action: AnAction) = JMenuItem(text).also { i ->
        items += i to action
        i.addActionListener { action.actionPerformed(event()) }
    }
    // Only presentation.isEnabled is applied after update, so an action that hides itself or
    // changes its text still shows unchanged, unlike the IDE.
    fun update() = items.forEach { (i, a) -> i.isEnabled = event().also(a::update).presentation.isEnabled }
    fun menuItem(text: String, run: () -> Unit) = JMenuItem(text).apply { addActionListener { run() } }

    val bar = JMenuBar()
    bar.add(JMenu("Arquivo").apply {
        add(menuItem("Abrir arquivo…") {
            val chooser = JFileChooser(project.basePath)
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                LocalFileSystem.getInstance().findFileByNioFile(chooser.selectedFile.toPath())?.let { editors.openFile(it, true) }
            }
        })
        add(menuItem("Salvar") { editors.selectedTextEditor?.let { FileDocumentManager.getInstance().saveDocument(it.document) } })
        for (c in xml.all("applicationConfigurable")) add(menuItem("Configurações — ${c.getAttribute("displayName")}…") {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, Class.forName(c.getAttribute("instance")).asSubclass(BoundConfigurable::class.java))
        })
    })
    val popup = JPopupMenu()
    val menus = LinkedHashMap<Element, JMenu>()
    for (a in xml.all("action")) {
        val action: AnAction = newInstance(a.getAttribute("class"))
        val group = a.parentNode as? Element
        if (group?.tagName == "group") menus.getOrPut(group) { JMenu(group.getAttribute("text")) }.add(item(a.getAttribute("text"), action))
        // Of the add-to-group targets only EditorPopupMenu is honored; menu placement comes solely
        // from an enclosing group element, unlike the IDE, which adds the action to each group id
        // listed.
        val targets = a.getElementsByTagName("add-to-group").let { l -> List(l.length) { (l.item(it) as Element).getAttribute("group-id") } }
        if ("EditorPopupMenu" in targets) popup.add(item(a.getAttribute("text"), action))
    }
    menus.values.forEach { m ->
        m.addMenuListener(object : MenuListener {
            override fun menuSelected(e: MenuEvent) = update()
            override fun menuDeselected(e: MenuEvent) {}
            override fun menuCanceled(e: MenuEvent) {}
        })
        bar.add(m)
    }
    popup.addPopupMenuListener(object : PopupMenuListener {
        override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) = update()
        override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}
        override fun popupMenuCanceled(e: PopupMenuEvent) {}
    })
    editors.component.componentPopupMenu = popup

    frame.jMenuBar = bar
    frame.contentPane.add(editors.component)
    frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
    frame.addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) {
            project.close()
            ApplicationManager.getApplication().saveSettings()
            exitProcess(0)
        }
    })
    frame.setBounds(0, 0, 780, 760)
    frame.isVisible = true
}
