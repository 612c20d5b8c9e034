/*
 * Computes one particle's linear and angular acceleration from its contacts and its applied
 * forces, then writes it into body.offset. The angular part adds bending moments from contacts
 * that have bending resistance to moment contributions chosen by force type. The linear part is
 * the summed force components scaled by the inverse mass. body.offset.mass is read before it is
 * overwritten at the end, so the angular value from the previous call damps the new contact
 * moment.
 */
package app.profile;

import app.util2.CoreUtils;

import geom.CartesianVector;
import geom.Point2;
import geom.Vectors;

import app.core.MultiAdapter;


import world.LoggerHolder;
import world.PhysParam;

import physics.Acceleration;
import physics.BendingResistance;
import physics.Body;
import physics.Bounded;
import physics.ItemPair;
import physics.JointFactory;
import physics.Link;
import physics.PhysObject;
import physics.Particle;

import java.util.ArrayList;
import java.util.List;

public class ProfileInstallCallback {
    /**
     * Overwrites body.offset with the new linear and angular acceleration; fixed bodies get zero
     * for all three.
     */
    public static void updateProfileWeight(Particle body, int timeDelta) {
        // The same list feeds both the moment loop and the linear sum.
        List forces = body.getForces();
        Acceleration acceleration;
        // Fixed bodies skip every sum below.
        if (body.isFixed) {
            acceleration = Acceleration.ZERO;
        } else {
            // Contact force momentum
            double contactForceMom = 0.0;
            // A contact adds a moment only when it has a second body and bending resistance;
            // otherwise it adds 0.
            ArrayList contacts = body.pairs;
            int contactCount = contacts.size();
            for (int index = 0; index < contactCount; index++) {
                ItemPair contact = (ItemPair) contacts.get(index);
                double contactMaxForceMom;
                Body second = contact.second;
                if (second != null) {
                    BendingResistance resistance = contact.params.bendingResistance;
                    Double moment;
                    if (resistance != null) {
                        Body first = contact.first;
                        Particle firstOwner = first.shape;
                        CartesianVector toFirst = firstOwner.shape.getCenter().vectorTo(first.getPosition());
                        Point2 secondPosition = second.shape.shape.getCenter();
                        CartesianVector toSecond = secondPosition.vectorTo(second.getPosition());
                        // The angle is the difference between the directions from each owner's
                        // center to its contact body's position.
                        double angle = CoreUtils.normalizeAngle(toFirst.getAngle() - toSecond.getAngle());
                        double distance = toFirst.getValue();
                        // For example, a distance of 2, mass 3 and inertia 1 give a denominator of
                        // 2·2·3 + 1 = 13.
                        double denominator = distance * distance * body.mass + body.inertia;
                        // The moment acts in the opposite direction on the body that is not the first owner
                        double sign = 1.0;
                        if (!body.equals(firstOwner)) {
                            sign = -1.0;
                        }
                        // With modulus 100, coefficient 0.01, angle 0.5 and sign 1: 100·0.01/0.1 =
                        // 10, times 0.5 is 5, divided by 13 is about 0.385.
                        moment = body.material.elasticityModulus * resistance.forceMomCoef / 0.1 * angle * sign / denominator;
                    } else {
                        moment = null;
                    }
                    if (moment != null) {
                        contactMaxForceMom = moment;
                    } else {
                        contactMaxForceMom = 0.0;
                    }
                } else {
                    contactMaxForceMom = 0.0;
                }
                contactForceMom += contactMaxForceMom;
            }

            // offset.mass still holds the previous angular result, so a contact moment pushing the
            // same way is scaled by the fade-out coefficient.
            if (Math.signum(body.offset.mass) == Math.signum(contactForceMom)) {
                contactForceMom *= PhysParam.jointBendingForceMomaFadeOutCoef.value;
            }

            // Joint force momentum
            double jointForceMom = 0.0;
            int forceCount = forces.size();
            for (int index = 0; index < forceCount; index++) {
                Bounded jointForce = (Bounded) forces.get(index);
                double forceMom;
                // A Link uses its signed state value, and a JointFactory uses value(); both
                // multiply by the torque factor of the joint belonging to this body.
                if (jointForce instanceof Link) {
                    forceMom = ((Link) jointForce).getState().signedValue * ((Link) jointForce).getJointFor(body).torqueFactor;
                } else if (jointForce instanceof JointFactory) {
                    Particle complementaryObject = body;
                    forceMom = jointForce.value() * ((JointFactory) jointForce).getJointFor(complementaryObject).torqueFactor;
                } else if (jointForce instanceof PhysObject) {
                    Particle complementaryObject = body;
                    // Picks whichever side of the owning pair has this body as its shape and lets
                    // that side compute the moment.
                    ItemPair owner = ((PhysObject) jointForce).getOwner();
                    forceMom = (owner.first.shape == complementaryObject ? owner.first : owner.second).computeForce(jointForce.getMaterial(), 1.0);

                } else {
                    MultiAdapter fallbackLogger = LoggerHolder.logger;
                    // Any other force type adds no moment.
                    forceMom = 0;
                }

                jointForceMom += forceMom;
            }

            MultiAdapter logger = LoggerHolder.logger;
            double combinedForceMom = contactForceMom + jointForceMom;

            CartesianVector resultantLinearForce;

            // An empty force list gives a zero linear force; otherwise both summed components are
            // scaled by the inverse mass.
            if (forces.isEmpty()) {
                resultantLinearForce = Vectors.ZERO;
            } else {
                double x = 0, y = 0;

                // For example, forces with material vectors (2, 0) and (1, 3) and inverseMass 0.5
                // give (1.5, 1.5).
                for (int index = 0; index < forces.size(); index++) {
                    x += ((Bounded) forces.get(index)).getMaterial().getX();
                }

                for (int index = 0; index < forces.size(); index++) {
                    y += ((Bounded) forces.get(index)).getMaterial().getY();
                }

                resultantLinearForce = new CartesianVector(x * body.inverseMass, y * body.inverseMass);

                MultiAdapter forceLogger = LoggerHolder.logger;
            }

            acceleration = new Acceleration(resultantLinearForce, combinedForceMom);
        }


        body.offset.offsetX = acceleration.linear.x;
        body.offset.offsetY = acceleration.linear.y;
        // The angular value stored here is what the next call compares against at the fade-out
        // check.
        body.offset.mass = acceleration.angular;
    }

}
