/*
 * Realm-stored record of one formula: an integer id and category plus text fields for image,
 * title, description, author and runes. Each field is read and written only through plain getters
 * and setters that do no checks.
 */
package com.ixdatix.Models;

import io.realm.RealmObject;

public class SavedFormula extends RealmObject {

    int id;
    String img;
    String title;
    String description;
    String author;
    String runes;
    int category;

    /**
     * Realm needs a public no-argument constructor to create managed instances, so it stays even
     * though it sets nothing.
     */
    public SavedFormula(){}

    public int getCategory() {
        return category;
    }

    public int getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getImg() {
        return img;
    }

    public String getRunes() {
        return runes;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setRunes(String runes) {
        this.runes = runes;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
