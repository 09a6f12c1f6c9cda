package com.cyridor.devicetracker.datatypes;

/** The server's receipt for a request to join a shared ride; no member of it is read. */
public class RideShareTicket {
}
