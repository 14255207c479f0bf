/*
 * Declares a service that exposes key performance indicator data: the known business event
 * classes, one class looked up by event name, absolute values and time-line data each selected by
 * a list of filters, and a call taking two integer sizes. Each method carries ExportServiceMethod,
 * which names its parameters for export.
 */
package emds.epi.decl.server.kpi.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.kpi.monitor.data.KpiAbsoluteValue;
import emds.epi.decl.server.kpi.monitor.data.KpiClassData;
import emds.epi.decl.server.kpi.monitor.data.KpiFilter;
import emds.epi.decl.server.kpi.monitor.data.KpiTimeLineData;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

public interface KpiServiceMonitor extends Service {
  /**
   * Service name constant, in the same pattern as LandscapeDirectory.NAME, which LandscapeUtil
   * passes to ServiceRegistry.getServiceInstance.
   */
  String NAME = "KpiServiceMonitor";
  String ROLE_KPI = "KpiViewMonitor";

  /**
   * An empty parameterNames string marks a method that takes no parameters.
   */
  @ExportServiceMethod(parameterNames = "")
  List<KpiClassData> getBusinessEventClasses() throws EpiBaseException;

  @ExportServiceMethod(parameterNames = "eventName")
  KpiClassData getEventClass(String eventName) throws TechnicalException, EpiBaseException;

  /**
   * Snapshot and time line take the same filter list type and differ in whether they return
   * absolute values or time-line data.
   */
  @ExportServiceMethod(parameterNames = "filterList")
  List<KpiAbsoluteValue> getSnapshot(List<KpiFilter> filterList) throws EpiBaseException;

  @ExportServiceMethod(parameterNames = "filterList")
  List<KpiTimeLineData> getTimeLine(List<KpiFilter> filterList) throws EpiBaseException;

  /**
   * parameterNames lists the names comma-separated, in the order the Java parameters are declared.
   */
  @ExportServiceMethod(parameterNames = "sizeA,sizeB")
  void reportTestKpi(int sizeA, int sizeB) throws EpiBaseException;

}
