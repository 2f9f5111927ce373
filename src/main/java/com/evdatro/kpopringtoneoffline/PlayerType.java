package com.evdatro.kpopringtoneoffline;

/** How AudioService plays: the app streams every track through its MediaPlayer. */
public enum PlayerType {
    STREAM
}
