// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

/** Users: the request context names the current user; others are known by id only. */
public class UserServiceHelper {

    /** One map per id with "id", "username" and "phone" (blank). */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>(userIds.size());
        RequestContext rc = RequestContext.get();
        for (Long id : userIds) {
            Map<String, Object> user = new HashMap<>();
            user.put("id", id);
            boolean current = id != null && id == rc.getCurrUserId();
            user.put("username", current ? rc.getUserName() : String.valueOf(id));
            user.put("phone", "");
            users.add(user);
        }
        return users;
    }
}
