/*
 * Plain mutable holder for a particle's duration, size, alpha and a start time that stays null
 * until it is set.
 */
package app.render;

public final class Particle {
	public long duration;
	public float size;
	public Long startTime = null;
	public float alpha;

}
