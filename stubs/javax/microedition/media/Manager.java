/*
 * Stand-in for the MMAPI Manager of a phone: MicroEmulator's MIDI player never reports "started",
 * so this replacement creates a SequencerPlayer, which plays through the JDK's javax.sound.midi.
 * Only the one method the game calls.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

public final class Manager {
	private Manager() {
	}

	/** Reads a standard MIDI file from the stream; other content types are not supported. */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (null == stream) {
			throw new IllegalArgumentException("no stream");
		}
		// A null type throws here, whereas MMAPI would guess the type from the stream.
		if (!"audio/midi".equals(type) && !"audio/mid".equals(type)) {
			throw new MediaException("unsupported content type " + type);
		}
		try {
			return new SequencerPlayer(MidiSystem.getSequence(new BufferedInputStream(stream)));
		} catch (InvalidMidiDataException e) {
			throw new MediaException(e.getMessage());
		}
	}
}
