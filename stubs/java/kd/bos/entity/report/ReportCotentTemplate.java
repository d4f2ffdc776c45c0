// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.report;

/** A message template of a conversion report (only kept in maps by the module). */
public class ReportCotentTemplate {
}
