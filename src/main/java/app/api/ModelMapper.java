/*
 * Converts the app's own visit, staff, location and class models into the domain types used
 * elsewhere, and parses hyphenated locale strings. toClassObject does most of the work, calling
 * toLocation, toStaff and toVisits, and toVisits maps each element with toVisit. toStaff,
 * toLocation, toVisits and parseLocale return null for null input, while toVisit and toClassObject
 * use their argument directly.
 */
package app.api;

import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.util.DateFormats;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.FavoriteClass;
import com.mindbodyonline.domain.Location;
import com.mindbodyonline.domain.Room;
import com.mindbodyonline.domain.Staff;
import com.mindbodyonline.domain.Status;
import com.mindbodyonline.domain.Visit;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class ModelMapper {
    public static Visit toVisit(com.weldaza.fma.model.Visit source) {
        Visit retVal = new Visit();
        // The one source id fills both the id and the site visit id, cast from long to int.
        retVal.setId((int) source.getId());
        retVal.setSiteVisitId((int) source.getId());
        retVal.setSignedIn(source.getSignedIn());
        return retVal;
    }

    public static Staff toStaff(com.weldaza.fma.model.Staff source) {
        if (source == null) {
            return null;
        }
        // Only an explicit true gives "male"; both false and null give "female".
        String gender = source.getMale() != null && source.getMale() ? "male" : "female";
        return new Staff(source.getId(), source.getName(), null, source.getImageUrl(), source.getBio(), null, null, gender);
    }

    public static ClassTypeObject toClassObject(ClassData source) {
        ClassTypeObject classObject = new FavoriteClass();
        classObject.setId(source.getId());
        Status status = new Status();
        classObject.setLocation(toLocation(source.getLocation()));
        if (source.getStaff() != null) {
            classObject.setStaff(toStaff(source.getStaff()));
        }

        if (source.getResource() != null) {
            Room room = new Room(source.getResource().getId(),
                    source.getResource().getName());
            classObject.setRoom(room);
        }

        // A waitlist entry takes precedence over the class state. The status becomes id 13, the
        // entry's id and position are copied, and the state switch is skipped.
        if (source.getWaitlistEntry() != null) {
            status.setId(13);
            status.setStatus("Client on waitlist");
            WaitlistEntry entry = source.getWaitlistEntry();
            classObject.setWaitlistID(entry.getID());
            classObject.setWaitlistPosition(entry.getPosition());
        } else {
            // Maps each class state to a status id and label. NOT_AVAILABLE and CANCELED share id
            // 9, and any state not listed gets id 11.
            switch (source.getClassState()) {
                case AVAILABLE:
                    status.setId(1);
                    status.setStatus("Bookable");
                    break;
                case NOT_AVAILABLE:
                case CANCELED:
                    status.setId(9);
                    status.setStatus("Unavailable");
                    break;
                case FULL:
                    status.setId(5);
                    status.setStatus("Class Full");
                    break;
                case RESERVED:
                    status.setId(2);
                    status.setStatus("Booked");
                    break;
                case HAS_WAITLIST:
                    status.setId(6);
                    status.setStatus("Can add to waitlist");
                    break;
                default:
                    status.setId(11);
                    status.setStatus("Online booking not available");
                    break;
            }
        }
        classObject.setStatus(status);
        ClassDescription description = source.getClassDescription();
        // Without a description, the name, description text and description id stay unset.
        if (description != null) {
            classObject.setName(description.getName());
            classObject.setDescription(description.getDescription());
            classObject.setClassDescriptionId(description.getId());
        }

        String startTime = DateFormats.formatTime(source.getStartDateTime());
        String endTime = DateFormats.formatTime(source.getEndDateTime());
        // The date comes from the start date-time, so a class that crosses midnight reports its
        // start day.
        String date = DateFormats.formatDate(source.getStartDateTime());

        classObject.setStartTime(startTime);
        classObject.setEndTime(endTime);
        classObject.setDate(date);
        // A missing web capacity or booked count becomes 0, so capacity null with booked 4 gives
        // capacity 0 and 4 registered.
        classObject.setCapacity(source.getWebCapacity() != null ? source.getWebCapacity() : 0);
        classObject.setNumberRegistered(source.getWebBooked() != null ? source.getWebBooked() : 0);
        classObject.setVisits(toVisits(source.getVisits()));
        classObject.setClassTypeId(source.getClassScheduleId());
        return classObject;
    }

    public static Location toLocation(com.weldaza.fma.model.Location source) {
        if (source == null) {
            return null;
        }
        Location retVal = new Location();
        retVal.setId(source.getId());
        retVal.setAddress(source.getAddress());
        retVal.setCity(source.getCity());
        retVal.setStateProvCode(source.getStateProvCode());
        retVal.setPostalCode(source.getPostalCode());
        retVal.setLatitude(source.getLatitude());
        retVal.setLongitude(source.getLongitude());
        return retVal;
    }

    /**
     * A null list gives a null array, not an empty one. Otherwise the array keeps the list's
     * length and order.
     */
    public static Visit[] toVisits(List<com.weldaza.fma.model.Visit> source) {
        Visit[] visits = null;
        if (source != null) {
            visits = new Visit[source.size()];
            for (int index = 0; index < source.size(); index++) {
                visits[index] = toVisit(source.get(index));
            }
        }
        return visits;
    }

    /**
     * Splits on "-" into a language and an optional country. "en-US" gives "en" and "US", and "fr"
     * gives country "". Only the first two parts are read, so "zh-Hant-TW" gets country "Hant".
     * Non-null input needs at least one non-hyphen character for the first nextToken to succeed.
     */
    public static Locale parseLocale(String localeString) {
        if (localeString == null) {
            return null;
        }

        StringTokenizer tokens = new StringTokenizer(localeString, "-");
        String language = tokens.nextToken();
        String country = tokens.hasMoreTokens() ? tokens.nextToken() : "";

        return new Locale(language, country);
    }
}
