// Not compiled: DispatchAction's kind 2 and its last branch (the impact-sound mixer: damped
// impacts, the strongest one per 100 ms, volume from impulse and body size, paired/edge/round-robin
// sound ids), first-commit text. They are the app's own lambdas, but nothing in the program builds
// them (kind 2's only builder, FadeSequence, has no caller itself; SimulationState plays the
// collision sounds) and they are written against classes and members this program does not have
// anywhere (the helper's overlay, app.physics.PhysicsWorld with
// time/sounds/signaled, app.events.*Event, app.bodies.Body with material()/compound(), Materials,
// Surface, BodyPair, GameState), so they cannot be made to compile without inventing a model. Moved
// here verbatim with the imports only they used (lead's decision for such code, as for Helpers'
// captureForces).
import app.bodies.Body
import app.events.ContactEvent
import app.events.ImpactEvent
import app.events.SignalEvent
import app.events.WorldEvent
import app.physics.PhysicsWorld
import com.solderio.global.GameState

            else -> {
                // Damps, queues and plays impacts only when sound is enabled. Signal events at the
                // end are checked regardless.
                val world = first as PhysicsWorld
                val now = world.time
                val sounds = world.sounds
                val enabled = sounds.enabled
                val events = second as List<WorldEvent>
                if (enabled) {
                    System.currentTimeMillis()
                    val pending = sounds.pending
                    val impacts = ArrayList<ImpactEvent>()
                    for (event in events) {
                        if (event is ImpactEvent) {
                            impacts.add(event)
                        }
                    }
                    val damped = ArrayList<ImpactEvent>(impacts.size)
                    val iterator = impacts.iterator()
                    var contactTimes: LinkedHashMap<ContactEvent, Double>
                    while (true) {
                        val hasNext = iterator.hasNext()
                        contactTimes = sounds.contactTimes
                        if (!hasNext) {
                            break
                        }
                        var impact = iterator.next()
                        val firstBody = impact.first
                        val secondBody = impact.second
                        val contactTime = contactTimes[ContactEvent(firstBody, secondBody)]
                        // Impacts right after the same pair made contact are damped
                        if (contactTime != null) {
                            val elapsed = now - contactTime
                            // A hit within 0.01 time units of that pair's contact keeps 20% of its
                            // impulse. For example, 5.0 becomes 1.0.
                            if (0.0 <= elapsed && elapsed <= 0.01) {
                                val reduced = 0.2f * impact.impulse
                                val sameFirst = impact.first
                                impact = ImpactEvent(sameFirst, secondBody, reduced)
                            }
                        }
                        damped.add(impact)
                    }
                    // Impacts build up in pending across batches until a play window opens.
                    pending.addAll(damped)
                    val contacts = ArrayList<ContactEvent>()
                    for (event in events) {
                        if (event is ContactEvent) {
                            contacts.add(event)
                        }
                    }
                    // Once it holds more than 10 entries, the whole map is cleared, which bounds
                    // its size. Pairs recorded earlier lose their damping.
                    if (contactTimes.size > 10) {
                        contactTimes.clear()
                    }
                    // Contacts are recorded after damping, so this batch's contacts only affect
                    // impacts in later batches.
                    for (contact in contacts) {
                        contactTimes[contact] = now
                    }
                    System.currentTimeMillis()
                    pending.size
                    // Plays at most one sound per 100 ms, for the strongest pending impact
                    if (System.currentTimeMillis() - sounds.lastPlayTime > 100) {
                        val pendingIterator = pending.iterator()
                        var soundId: Int? = null
                        var strongestEvent: Any? = null
                        if (pendingIterator.hasNext()) {
                            strongestEvent = pendingIterator.next()
                            if (pendingIterator.hasNext()) {
                                var maxImpulse = (strongestEvent as ImpactEvent).impulse
                                do {
                                    val candidate = pendingIterator.next()
                                    val candidateImpulse = (candidate as ImpactEvent).impulse
                                    // On equal impulses the earlier event is kept.
                                    if (java.lang.Double.compare(maxImpulse, candidateImpulse) < 0) {
                                        strongestEvent = candidate
                                        maxImpulse = candidateImpulse
                                    }
                                } while (pendingIterator.hasNext())
                            }
                        }
                        val strongest = strongestEvent as ImpactEvent?
                        if (strongest != null) {
                            var firstBody = strongest.first
                            val firstSize = SoundPlayer.bodySize(firstBody)
                            var secondBody = strongest.second
                            val minSize = Math.min(firstSize, SoundPlayer.bodySize(secondBody))
                            val referenceSize = sounds.referenceSize
                            // Loudness scales with the smaller body relative to referenceSize.
                            // Impulse 2, smaller size 1 and reference 4 give 0.5. Without a
                            // reference the ratio is near zero.
                            val sizeRatio = minSize / (referenceSize ?: Double.MAX_VALUE)
                            var volume = strongest.impulse.toFloat() * sizeRatio.toFloat()
                            val level = GameState.get().level
                            if (level.quiet) {
                                // Quiet levels play at a tenth of the volume.
                                volume *= 0.1f
                            }
                            val pair = BodyPair(firstBody, secondBody)
                            val volumeScale = sounds.volumeScale
                            val scale = volumeScale[pair] as Float?
                            var scaledVolume = (scale ?: 1f) * volume
                            // The first time a pair exceeds 1, it stores 1 / volume as that pair's
                            // scale. A volume of 2.5 stores 0.4, so a later hit of the same
                            // strength lands at 1.
                            if (scaledVolume > 1.0) {
                                volumeScale[pair] = 1 / volume
                            }
                            if (scaledVolume > 1f) {
                                scaledVolume = 1f
                            }
                            // At 0.01 or below nothing plays, yet lastPlayTime is still updated
                            // and pending is still cleared.
                            if (scaledVolume > 0.01) {
                                val firstMaterial = firstBody.material()
                                val paired = Materials.paired
                                // Two paired bodies use pairedSound. A silent body on either side
                                // plays nothing, and the edge material uses edgeSound.
                                if (firstMaterial == paired && secondBody.material() == paired) {
                                    soundId = sounds.pairedSound
                                } else {
                                    val firstMaterialAgain = firstBody.material()
                                    val silent = Materials.silent
                                    if (firstMaterialAgain != silent && secondBody.material() != silent) {
                                        val bodyMaterial = firstBody.material()
                                        val edge = Surface.edge
                                        if (bodyMaterial != edge.material && secondBody.material() != edge.material) {
                                            val firstCompound = firstBody.compound()
                                            if (firstCompound != null) {
                                                // A compound body is replaced by whatever E1.o_2.U0
                                                // returns from its parts, when that is not null,
                                                // before sounds are assigned.
                                                val part = E1.o_2.U0(firstCompound.parts) as Body?
                                                if (part != null) {
                                                    firstBody = part
                                                }
                                            }
                                            val secondCompound = secondBody.compound()
                                            if (secondCompound != null) {
                                                val part = E1.o_2.U0(secondCompound.parts) as Body?
                                                if (part != null) {
                                                    secondBody = part
                                                }
                                            }
                                            val bodySounds = sounds.bodySounds
                                            // Reuses the second body's entry only when the first
                                            // body already has one. Otherwise the next round-robin
                                            // index is given to whichever body still lacks one.
                                            if (bodySounds[firstBody] != null) {
                                                soundId = bodySounds[secondBody]
                                            }
                                            val soundIds = sounds.soundIds
                                            val index: Int
                                            if (soundId != null) {
                                                index = soundId
                                            } else {
                                                index = sounds.nextSound
                                                // Wraps around, so with 4 ids index 3 is followed by
                                                // 0.
                                                sounds.nextSound = (index + 1) % soundIds.size
                                                if (!bodySounds.containsKey(firstBody)) {
                                                    bodySounds[firstBody] = index
                                                }
                                                if (!bodySounds.containsKey(secondBody)) {
                                                    bodySounds[secondBody] = index
                                                }
                                            }
                                            // bodySounds holds indexes into soundIds, and the
                                            // actual id is read here.
                                            soundId = (soundIds[index] as Number).toInt()
                                        } else {
                                            soundId = sounds.edgeSound
                                        }
                                    }
                                }
                                if (soundId != null) {
                                    val startTime = System.currentTimeMillis()
                                    val task = PlaySoundTask(sounds, soundId, scaledVolume, volume, strongest, startTime)
                                    // Playback runs on the executor, not on this thread.
                                    sounds.executor.execute(task)
                                }
                            }
                            // Set whenever a strongest impact existed, so the 100 ms gap applies
                            // even when nothing played.
                            sounds.lastPlayTime = System.currentTimeMillis()
                        }
                        // Weaker impacts queued in this window are discarded.
                        pending.clear()
                    }
                }
                for (event in events) {
                    if (event is SignalEvent) {
                        // Any signal event in the batch sets the flag.
                        world.signaled = true
                    }
                }
                Unit
            }

            2 -> {
                val overlay = (first as GameContext).overlay
                overlay.visible = false
                (second as DispatchAction).invoke()
                Unit
            }
