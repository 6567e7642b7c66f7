/*
 * A subclass of Message that adds no fields or methods.
 */
package be.evletor.messages;

public class PositionMessage extends Message {
}
