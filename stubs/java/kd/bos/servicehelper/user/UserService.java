// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper.user;

/** User service handed to filter builders. */
public class UserService {
}
