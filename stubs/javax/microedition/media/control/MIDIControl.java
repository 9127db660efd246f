/*
 * Stand-in for the MMAPI MIDIControl, which MicroEmulator lacks: only the method the game calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Unlike MMAPI, this stub has no getChannelVolume, setProgram or shortMidiEvent.
 */
public interface MIDIControl extends Control {
	/** Sets the volume (controller 7, 0..127) of a MIDI channel. */
	void setChannelVolume(int channel, int volume);
}
