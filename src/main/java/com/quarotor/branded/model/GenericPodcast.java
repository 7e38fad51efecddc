package com.quarotor.branded.model;

/**
 * A podcast episode: its show, its title and the URL of its audio.
 */
public class GenericPodcast {

    private final String show;
    private final String title;
    private final String audioUrl;

    public GenericPodcast(String show, String title, String audioUrl) {
        this.show = show;
        this.title = title;
        this.audioUrl = audioUrl;
    }

    public String getShow() {
        return show;
    }

    public String getTitle() {
        return title;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
