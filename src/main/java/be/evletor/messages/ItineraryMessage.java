package be.evletor.messages;

/**
 * A stop of a line's itinerary; the itinerary rows themselves live in the provider.
 */
public class ItineraryMessage extends Message {
}
