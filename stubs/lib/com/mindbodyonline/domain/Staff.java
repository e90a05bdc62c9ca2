// Stand-in for the maker's domain model: an instructor.
package com.mindbodyonline.domain;

public class Staff {

    private final long id;
    private final String name;
    private final String imageUrl;
    private final String bio;
    private final String gender;

    public Staff(long id, String name, String firstName, String imageUrl, String bio, String lastName,
                 String email, String gender) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.bio = bio;
        this.gender = gender;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBio() {
        return bio;
    }

    public String getGender() {
        return gender;
    }
}
