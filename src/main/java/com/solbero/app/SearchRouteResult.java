/*
 * Holds one search hit as five plain strings, each set by its own setter; RoutesAdapter shows its
 * title and schedule type. Every field stays null until its setter runs, so readers must allow for
 * a missing value.
 */
package com.solbero.app;

/**
 * One route found by SearchActivity.
 */
public class SearchRouteResult {

    private String title;
    private String id;
    private String url;
    private String post_id;
    private String schedule_type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getSchedule_type() {
        return schedule_type;
    }

    public void setSchedule_type(String schedule_type) {
        this.schedule_type = schedule_type;
    }
}
