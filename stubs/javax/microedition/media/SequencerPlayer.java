/*
 * Stand-in for a phone's MIDI player (an MMAPI Player): hands the playing to the JDK's
 * javax.sound.midi sequencer and synthesizer, keeps the states, media time and duration that the
 * MMAPI Player defines, and reports "started", "stopped", "endOfMedia" and "closed" to its
 * listeners. Its MIDIControl sets a channel's volume on the synthesizer.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.MIDIControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

final class SequencerPlayer implements Player, MIDIControl, MetaEventListener {
	private static final int END_OF_TRACK = 0x2F;

	private final Sequence sequence;
	private final Vector listeners = new Vector();
	private Sequencer sequencer = null;
	private Synthesizer synthesizer = null;
	private int state = UNREALIZED;
	/** microseconds played while not started */
	private long mediaTime = 0;

	SequencerPlayer(Sequence sequence) {
		this.sequence = sequence;
	}

	public synchronized void realize() {
		checkOpen();
		if (UNREALIZED == state) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (REALIZED != state) {
			return;
		}
		try {
			synthesizer = MidiSystem.getSynthesizer();
			synthesizer.open();
			sequencer = MidiSystem.getSequencer(false);
			sequencer.open();
			sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
			sequencer.setSequence(sequence);
			sequencer.addMetaEventListener(this);
		} catch (Exception e) {
			release();
			throw new MediaException(e.toString());
		}
		state = PREFETCHED;
	}

	public void start() throws MediaException {
		synchronized (this) {
			prefetch();
			if (STARTED == state) {
				return;
			}
			sequencer.setMicrosecondPosition(mediaTime);
			sequencer.start();
			state = STARTED;
		}
		send(PlayerListener.STARTED, new Long(mediaTime));
	}

	public void stop() {
		synchronized (this) {
			checkOpen();
			if (STARTED != state) {
				return;
			}
			mediaTime = sequencer.getMicrosecondPosition();
			sequencer.stop();
			state = PREFETCHED;
		}
		send(PlayerListener.STOPPED, new Long(mediaTime));
	}

	public void deallocate() {
		stop();
		synchronized (this) {
			if (PREFETCHED == state) {
				release();
				state = REALIZED;
			}
		}
	}

	public void close() {
		if (CLOSED == state) {
			return;
		}
		deallocate();
		state = CLOSED;
		send(PlayerListener.CLOSED, null);
		listeners.removeAllElements();
	}

	public synchronized long setMediaTime(long now) {
		checkOpen();
		if (UNREALIZED == state) {
			throw new IllegalStateException("unrealized");
		}
		mediaTime = Math.max(0, Math.min(now, getDuration()));
		if (STARTED == state) {
			sequencer.setMicrosecondPosition(mediaTime);
		}
		return mediaTime;
	}

	public synchronized long getMediaTime() {
		return STARTED == state ? sequencer.getMicrosecondPosition() : mediaTime;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return sequence.getMicrosecondLength();
	}

	public String getContentType() {
		return "audio/midi";
	}

	/** The game plays its songs once: only a count of 1 is supported. */
	public void setLoopCount(int count) {
		// Unlike MMAPI, which takes any positive count and -1 for endless looping and rejects only
		// 0, this stub throws on every count but 1.
		if (1 != count) {
			throw new IllegalArgumentException("looping is not supported");
		}
	}

	public void addPlayerListener(PlayerListener listener) {
		checkOpen();
		if (null != listener && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] {this};
	}

	public Control getControl(String type) {
		// Only the short name matches here; MMAPI also takes the fully qualified name
		// javax.microedition.media.control.MIDIControl, which gives null in this stub.
		return "MIDIControl".equals(type) ? this : null;
	}

	public synchronized void setChannelVolume(int channel, int volume) {
		if (null != synthesizer) {
			synthesizer.getChannels()[channel].controlChange(7, volume);
		}
	}

	/** The sequencer reports the end of the song on its own thread. */
	public void meta(MetaMessage message) {
		synchronized (this) {
			if (END_OF_TRACK != message.getType() || STARTED != state) {
				return;
			}
			mediaTime = getDuration();
			state = PREFETCHED;
		}
		send(PlayerListener.END_OF_MEDIA, new Long(mediaTime));
	}

	private void send(String event, Object data) {
		Object[] all = new Object[listeners.size()];
		listeners.copyInto(all);
		for (int i = 0; i < all.length; i++) {
			((PlayerListener) all[i]).playerUpdate(this, event, data);
		}
	}

	private void release() {
		if (null != sequencer) {
			sequencer.removeMetaEventListener(this);
			sequencer.close();
			sequencer = null;
		}
		if (null != synthesizer) {
			synthesizer.close();
			synthesizer = null;
		}
	}

	private void checkOpen() {
		if (CLOSED == state) {
			throw new IllegalStateException("closed");
		}
	}
}
