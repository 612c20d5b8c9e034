package app.profile;

import app.util2.CoreUtils;

import geom.CartesianVector;
import geom.Vector2;
import geom.Vectors;

import log.Logger;

import mechanics.PhysUtil;

import world.LoggerHolder;
import world.PhysParam;

import physics.Acceleration;
import physics.ActiveBody;
import physics.Attachment;
import physics.BendingResistance;
import physics.Body;
import physics.Bounded;
import physics.ItemPair;
import physics.JointFactory;
import physics.Link;
import physics.PhysObject;

import java.util.ArrayList;
import java.util.List;

public class ProfileInstallCallback {
    /**
     * Overwrites body.motion with the new linear and angular acceleration; fixed bodies get zero
     * for all three.
     */
    public static void updateProfileWeight(ActiveBody body, int timeDelta) {
        List forces = PhysUtil.collectForces(body);
        Acceleration acceleration;
        if (body.fixed) {
            acceleration = Acceleration.ZERO;
        } else {
            // Contact force momentum
            double contactForceMom = 0.0;
            ArrayList contacts = body.contacts;
            int contactCount = contacts.size();
            for (int index = 0; index < contactCount; index++) {
                ItemPair contact = (ItemPair) contacts.get(index);
                double contactMaxForceMom;
                Body second = contact.second;
                // Contacts without a second body, or without bending resistance, add nothing.
                if (second != null) {
                    BendingResistance resistance = contact.joint.bendingResistance;
                    Double moment;
                    if (resistance != null) {
                        Body first = contact.first;
                        ActiveBody firstOwner = first.owner;
                        CartesianVector toFirst = firstOwner.pose.position().toward(first.attachment.anchor);
                        Attachment attachment = second.attachment;
                        Vector2 secondPosition = second.owner.pose.position();
                        CartesianVector toSecond = attachment.anchor.offsetFrom(secondPosition);
                        double angle = CoreUtils.normalizeAngle(toFirst.angle() - toSecond.angle());
                        double distance = toFirst.getValue();
                        // At distance 0 the denominator is distanceOffset alone.
                        double denominator = distance * distance * body.distanceCoef + body.distanceOffset;
                        // The moment acts in the opposite direction on the body that is not the first owner
                        double sign = 1.0;
                        if (!body.equals(firstOwner)) {
                            sign = -1.0;
                        }
                        // With rigidity 1, coefficient 0.2, angle 0.5, sign 1 and denominator 2: 1
                        // * 0.2 / 0.1 = 2, times 0.5 = 1, over 2 gives 0.5.
                        moment = body.rigidity() * resistance.coefficient / 0.1 * angle * sign / denominator;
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

            // The contact moment is scaled only when it has the same sign as the body's current
            // moment; both being zero also matches.
            if (Math.signum(body.currentMoment) == Math.signum(contactForceMom)) {
                contactForceMom *= PhysParam.jointBendingForceMomaFadeOutCoef.forceMomCoef;
            }

            // Joint force momentum
            double jointForceMom = 0.0;
            int forceCount = forces.size();
            for (int index = 0; index < forceCount; index++) {
                Bounded jointForce = (Bounded) forces.get(index);
                double forceMom;
                // Links use their direction's scalar, JointFactory its value and PhysObject its
                // geometry; any other force type adds no moment.
                if (jointForce instanceof Link) {
                    forceMom = ((Link) jointForce).direction.scalar * ((Link) jointForce).leverFor(body).scalar;
                } else if (jointForce instanceof JointFactory) {
                    ActiveBody complementaryObject = body;
                    forceMom = jointForce.value() * ((JointFactory) jointForce).leverFor(complementaryObject).scalar;
                } else if (jointForce instanceof PhysObject) {
                    ActiveBody complementaryObject = body;
                    forceMom = ((PhysObject) jointForce).geometry().relativeTo(complementaryObject).moment(jointForce.magnitude(), 1.0);

                } else {
                    Logger fallbackLogger = LoggerHolder.logger;
                    forceMom = 0;
                }

                jointForceMom += forceMom;
            }

            Logger logger = LoggerHolder.logger;
            double combinedForceMom = contactForceMom + jointForceMom;

            CartesianVector resultantLinearForce;

            // An empty force list gives a zero linear force; otherwise both summed components are
            // scaled by forceScale.
            if (forces.isEmpty()) {
                resultantLinearForce = Vectors.ZERO;
            } else {
                double x = 0, y = 0;

                for (int index = 0; index < forces.size(); index++) {
                    x += ((Bounded) forces.get(index)).forceX();
                }

                for (int index = 0; index < forces.size(); index++) {
                    y += ((Bounded) forces.get(index)).forceY();
                }

                resultantLinearForce = new CartesianVector(x * body.forceScale, y * body.forceScale);

                Logger forceLogger = LoggerHolder.logger;
            }

            acceleration = new Acceleration(resultantLinearForce, combinedForceMom);
        }


        body.motion.x = acceleration.linear.x;
        body.motion.y = acceleration.linear.y;
        body.motion.angular = acceleration.angular;
    }

}
