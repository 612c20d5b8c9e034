package game

/** Whether the shake prompt offers the video buttons (Helpers.shakeVideoWidgets); nothing sets it. */
object GameFlags {
    @JvmField
    var videoMode = false
}
