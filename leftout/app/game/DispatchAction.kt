// Not compiled: DispatchAction's kinds 2 and 17 and its last branch (the impact-sound mixer: damped
// impacts, the strongest one per 100 ms, volume from impulse and body size, paired/edge/round-robin
// sound ids), first-commit text. They are the app's own lambdas, but nothing in the program builds
// them (kind 2's only builder, FadeSequence, has no caller itself; SimulationState plays the
// collision sounds) and they are written against classes and members this program does not have
// anywhere (the helper's overlay, SimulationTask, SimulationCallback, app.physics.PhysicsWorld with
// time/sounds/signaled, app.events.*Event, app.bodies.Body with material()/compound(), Materials,
// Surface, BodyPair, GameState), so they cannot be made to compile without inventing a model. Moved
// here verbatim with the imports only they used (lead's decision for such code, as for Helpers'
// captureForces).
// The last branch (the mixer) is back in DispatchAction: SimulationState.rangeDetected runs it.

            17 -> {
                val session = first as LevelSession
                val simulation = session.gameContext.simulation
                val scheduler = simulation.scheduler
                val task = SimulationTask(simulation, 3)
                val payload = second
                scheduler.schedule(task, SimulationCallback(simulation, session, payload, 4))
                Unit
            }
            2 -> {
                val overlay = (first as GameContext).overlay
                overlay.visible = false
                (second as DispatchAction).invoke()
                Unit
            }
