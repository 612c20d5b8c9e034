// Not compiled: DispatchAction's kind 2, first-commit text. It is the app's own lambda, but nothing
// in the program builds it (its only builder, FadeSequence, has no caller itself) and it is written
// against a member this program does not have anywhere (the helper's overlay). Moved here verbatim
// (lead's decision for such code, as for Helpers' captureForces). The last branch that stood here
// (the impact-sound mixer) is back in DispatchAction: SimulationState.rangeDetected runs it.

            2 -> {
                val overlay = (first as GameContext).overlay
                overlay.visible = false
                (second as DispatchAction).invoke()
                Unit
            }
