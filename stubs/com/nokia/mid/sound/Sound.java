package com.nokia.mid.sound;

// Stand-in for the phone maker's tone player, which no registry serves and these machines have no
// device for. It takes the tunes GameCanvas hands it and plays nothing. Only the members that
// GameCanvas.playSound calls are here.

public class Sound {

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
