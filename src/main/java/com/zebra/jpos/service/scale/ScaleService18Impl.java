/*
 * Adds the statistics members to the scale service it extends: two capability getters, plus reset,
 * retrieve and update of statistics. GoodWeightReadCount, attribute id 15219, is the only
 * statistic these methods accept. The two getters check only for an open service and attached
 * hardware, in that order. The three operations check open, claimed, hardware, enabled and the
 * reporting capability in a fixed order, and log and throw a JposException on the first failure.
 * resetStatistics hands the id to the inherited resetStat, retrieveStatistics reads the counter
 * through getRSMAttributes and wraps it in an XML document with inherited device details, and
 * updateStatistics only validates its argument and writes nothing.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import java.util.LinkedList;
import java.util.List;

import jpos.JposException;
import jpos.services.ScaleService18;

/**
 * This class provides methods and properties to interface with a scale.
 *
 * This implements support for Scale specific statistics
 *
 */
public class ScaleService18Impl extends ScaleService17Impl implements ScaleService18
{
    public synchronized boolean getCapStatisticsReporting()
    throws JposException
    {
    	// Element 1 of the current thread's stack trace is this method, so methodName names it in
    	// the '+' entry, '*' exception and '-' exit log records.
    	final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName,false,new Object[0]);
        
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getCapStatisticsReporting");
        
        // Closed is tested before missing hardware, so a closed service with no hardware reports
        // JPOS_E_CLOSED.
        if(!isOpen) {
            JposException e = new JposException(JPOS_E_CLOSED,"Device not opened");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException e = new JposException(JPOS_E_NOHARDWARE,"Device not connected");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }
        
        JCoreLogger.Log('-', methodName,false,new Object[] {capStatisticsReporting});
        return capStatisticsReporting;
    }

    /**
     * Uses the same open and hardware checks as getCapStatisticsReporting; updateStatistics below
     * tests capStatisticsReporting, not this flag.
     */
    public synchronized boolean getCapUpdateStatistics()
    throws JposException
    {
    	final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName,false,new Object[0]);
        
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getCapUpdateStastistics");
        
        if(!isOpen) {
            JposException e = new JposException(JPOS_E_CLOSED,"Device not opened");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException e = new JposException(JPOS_E_NOHARDWARE,"Device not connected");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        JCoreLogger.Log('-', methodName,false,new Object[] {capUpdateStatistics});
        return capUpdateStatistics;
    }

    /**
     * Resets statistics named in a comma-separated list. An empty list and the names
     * GoodWeightReadCount and U_ all select the one resettable counter, while M_ and empty items
     * are accepted and skipped. Any other name rejects the whole call before anything is reset, so
     * "U_,Foo" resets nothing and throws JPOS_E_ILLEGAL.
     */
    public synchronized void resetStatistics(String statisticsBuffer)
    throws JposException
    {
    	final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName,false,new Object[0]);
    	
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.resetStatistics");
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.retrieveStatistics");

        // validate state
        if(!isOpen) {
            JposException e = new JposException(JPOS_E_CLOSED,"Device not opened");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(!claimed) {
            JposException e = new JposException(JPOS_E_NOTCLAIMED,"Device not Claimed");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }
        
        if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException e = new JposException(JPOS_E_NOHARDWARE,"Device not connected");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(!deviceEnabled) {
            JposException e = new JposException(JPOS_E_DISABLED,"Device not Enabled");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(!capStatisticsReporting) {
            JposException e = new JposException(JPOS_E_ILLEGAL,"Statistics Reporting not supported");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        // Parsing only sets flags; the reset below runs after every name has been checked, so one
        // bad name stops the whole call.
        boolean bGoodWeightReadCount = false;
        boolean bIsValid = false;


        if(statisticsBuffer.isEmpty())
        {
            bIsValid = true;
            // empty buffer, Clear all statistic
            bGoodWeightReadCount = true;
        }
        else
        {
            bIsValid = true;
            String []  statNameList= statisticsBuffer.split(",");
            for (String statName: statNameList)
            {
                if(statName.equals("GoodWeightReadCount"))
                {
                    bGoodWeightReadCount = true;
                    continue;
                }
                if(statName.equals("M_"))
                {
                    continue;
                }
                if(statName.equals("U_"))
                {
                    bGoodWeightReadCount = true;
                    continue;
                }
                // Empty items, such as the middle one in "U_,,M_", are ignored rather than
                // rejected.
                if(!statName.isEmpty())
                {
                    // Not valid attribute found, set invalid flag
                    bIsValid = false;
                }
            }
        }

        if(!bIsValid)
        {
            JposException e = new JposException(JPOS_E_ILLEGAL,"Named Statistic(s) is(are) not defined");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        // A list of only "M_" passes validation but leaves this flag false, so the call returns
        // without resetting anything.
        if(bGoodWeightReadCount)
        {
            // 15219: GoodWeightReadCount statistic attribute id
            resetStat(15219);
        }
        JCoreLogger.Log('-', methodName,false,new Object[] {});

    }

    /**
     * Reads the requested names from element 0 of a one-element array and replaces that element
     * with the XML result, so the caller reads the output from the same array. The array shape is
     * checked before any device state, so a null or wrong-length array gives JPOS_E_ILLEGAL even
     * on a closed service.
     */
    public void retrieveStatistics(String[] inputBuffer)
    throws JposException
    {
    	final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName,false,inputBuffer);

        if((inputBuffer == null) || (inputBuffer.length != 1)) {
            JCoreLogger.Log(false, JCoreLogger.JCL_NOTICE, 0, "scale.retrieveStatistics", "The input buffer is null or empty");			
            JposException e = new JposException(JPOS_E_ILLEGAL,"Invalid input parameters");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.retrieveStatistics");
        // vaidate state
        if(!isOpen) {
            JposException e = new JposException(JPOS_E_CLOSED,"Device not opened");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(!claimed) {
            JposException e = new JposException(JPOS_E_NOTCLAIMED,"Device not Claimed");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }
        
        if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException e = new JposException(JPOS_E_NOHARDWARE,"Device not connected");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(!deviceEnabled) {
            JposException e = new JposException(JPOS_E_DISABLED,"Device not Enabled");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(!capStatisticsReporting) {
            JposException e = new JposException(JPOS_E_ILLEGAL,"Statistics Reporting not supported");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        // If building the XML throws, inputBuffer[0] keeps the caller's request, because the
        // assignment runs only after a full document is returned.
        inputBuffer[0] = generateRetrieveStastisticsOutputXML(inputBuffer[0]);
        JCoreLogger.Log('-', methodName,false,new Object[] {});
        return;
    }

    /**
     * Reads the GoodWeightReadCount value from the device before parsing the names, then builds a
     * UPOSStat document with an Event block and an Equipment block filled from the inherited
     * model, serial and firmware fields. Names are checked twice: an item with any character
     * outside letters and digits throws unless it is exactly U_ or M_, and any remaining name
     * other than GoodWeightReadCount is collected and rejected further down. For example
     * "GoodWeightReadCount,M_" yields one Parameter carrying the counter, while "Foo" passes the
     * character check and throws later.
     */
    private String generateRetrieveStastisticsOutputXML(String statisticsBuffer)
    throws JposException
    {
        List<ScaleRSMValue> RSMList = new LinkedList<>();
        ScaleRSMValue cGoodweightReadCount = new ScaleRSMValue();
        cGoodweightReadCount.clean();
        // 15219: GoodWeightReadCount statistic attribute id
        cGoodweightReadCount.iAttrId = 15219;
        RSMList.add(cGoodweightReadCount);

        // The request list holds only attribute id 15219, and the counter is read from its first
        // element after this call.
        getRSMAttributes(RSMList);

        // getRSMAttributes successfully returns
        cGoodweightReadCount = RSMList.get(0);
        int intValue = cGoodweightReadCount.intValue;

        // An empty request splits into one empty item, which the empty-string branch below treats
        // as a request for GoodWeightReadCount.
        String[] statisticsList = statisticsBuffer.split(",");
        boolean bRequestedGoodWeightReadCount = false;
        List<String> statNameList_UPOS = new LinkedList<String>();

        for (String statistics: statisticsList)
        {
            String regex = "^[a-zA-Z0-9]*$";
            if(!statistics.matches(regex))
            {
                if(!statistics.equals("U_") && !statistics.equals("M_"))
                    throw new JposException(JPOS_E_ILLEGAL, "Invalid statistics");
            }


            if(statistics.equals("GoodWeightReadCount"))
            {
                bRequestedGoodWeightReadCount = true;
            }
            else if(statistics.equals("U_"))
            {
                bRequestedGoodWeightReadCount = true;
            }
            else if(statistics.equals(""))
            {
                bRequestedGoodWeightReadCount = true;
            }
            else if (statistics.equals("M_"))
            {
                continue;
            }
            else
            {
                statNameList_UPOS.add(statistics);
            }
        }

        StringBuilder statBuilder = new StringBuilder();
        statBuilder.append("<UPOSStat>\n");
        statBuilder.append("    <Event>\n");

        if(bRequestedGoodWeightReadCount)
        {
            statBuilder.append("        <Parameter>\n");
            statBuilder.append("            <Name>GoodWeightReadCount</Name>\n");
            statBuilder.append("            <Value>"+intValue+"</Value>\n");
            statBuilder.append("        </Parameter>\n");
        }

        // Any collected name ends the method here with JPOS_E_ILLEGAL, so a returned document only
        // ever carries GoodWeightReadCount.
        for (String stat: statNameList_UPOS)
        {
            throw new JposException(JPOS_E_ILLEGAL,"Named statistic(s) are not defined");
        }

        String uposServiceVersionText = getUposServiceVersionText(this.getDeviceServiceVersion());
        statBuilder.append("    </Event>\n");
        statBuilder.append("    <Equipment>\n");
        statBuilder.append("        <UnifiedPOSVersion>"+uposServiceVersionText+"</UnifiedPOSVersion>\n");
        statBuilder.append("         <DeviceCategory UPOS=\"" + "Scale" + "\"/>\n");
        statBuilder.append("         <ManufacturerName>Zebra Technologies</ManufacturerName>\n");
        statBuilder.append("         <ModelName>"+ modelNumber +"</ModelName>\n");
        statBuilder.append("         <SerialNumber>"+serialNumber+"</SerialNumber>\n");
        statBuilder.append("         <FirmwareRevision>"+firmwareVersion+"</FirmwareRevision>\n");
        statBuilder.append("         <Interface>USB</Interface>\n");
        statBuilder.append("     </Equipment>\n");
        statBuilder.append("</UPOSStat>\n");

        return statBuilder.toString();
    }

    /**
     * Splits the integer service version into three dotted parts by division: 1015100 gives major
     * 1015100/1000000 = 1, minor (1015100 - 1000000)/1000 = 15 and maintenance (1015100 - 1000000
     * - 15000)/10 = 10, so the text is "1.15.10".
     */
    private String getUposServiceVersionText(int serviceVersion)
    {
        int major = serviceVersion/1000000;
        int minor = (serviceVersion - 1000000)/1000;
        int maintenance = (serviceVersion - 1000000 - minor*1000)/10;
        return major+"."+minor+"."+maintenance;
    }

    /**
     * Validates an update request of name=value items after the same state checks as
     * resetStatistics, and writes no value on any path. An empty buffer, a buffer starting with
     * two double quotes and '=', and any GoodWeightReadCount= or U_= item each end in
     * JPOS_E_ILLEGAL. Only M_= items and empty items pass, so "M_=5" returns normally.
     */
    public void updateStatistics(String statisticsBuffer)
    throws JposException
    {

    	final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName,false,new Object[]{statisticsBuffer});
        
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.updateStatistics");
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.retrieveStatistics");
        // validate state
        if(!isOpen) {
            JposException e = new JposException(JPOS_E_CLOSED,"Device not opened");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(!claimed) {
            JposException e = new JposException(JPOS_E_NOTCLAIMED,"Device not Claimed");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }
        
        if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException e = new JposException(JPOS_E_NOHARDWARE,"Device not connected");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(!deviceEnabled) {
            JposException e = new JposException(JPOS_E_DISABLED,"Device not Enabled");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(!capStatisticsReporting) {
            JposException e = new JposException(JPOS_E_ILLEGAL,"Statistics Reporting not supported");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        if(!statisticsBuffer.isEmpty())
        {
            if(statisticsBuffer.startsWith("\"\"="))
            {
                JposException e = new JposException(JPOS_E_ILLEGAL,"Statistics update does not support for GoodReadWeightCount");
                JCoreLogger.Log('*', methodName,false,new Object[] {e});
                throw e;
            }

            String[] statisticsList = statisticsBuffer.split(",");
            boolean bIsValid = true;
            // Starts true and is cleared by any item naming the counter, which later turns into
            // the "cannot be updated" error.
            boolean bUpdateGoodWeightReadCount = true;
            for (String statistics: statisticsList)
            {
                if(statistics.startsWith("GoodWeightReadCount="))
                {
                    bUpdateGoodWeightReadCount = false;
                    continue;
                }

                if(statistics.startsWith("M_="))
                {
                    continue;
                }
                if(statistics.startsWith("U_="))
                {
                    bUpdateGoodWeightReadCount = false;
                    continue;
                }

                if(!statistics.isEmpty())
                {
                    bIsValid = false;
                    continue;
                }
            }

            // When an unknown name and the counter both appear, as in "Foo=1,U_=2", the
            // unknown-name message wins because bIsValid is tested first.
            if(!bIsValid || !bUpdateGoodWeightReadCount)
            {
                // Found invalid attributes
                if(!bIsValid)
                {
                    JposException e = new JposException(JPOS_E_ILLEGAL,"Named statistic(s) are not defined");
                    JCoreLogger.Log('*', methodName,false,new Object[] {e});
                    throw e;
                }
                else if(!bUpdateGoodWeightReadCount)
                {
                    JposException e = new JposException(JPOS_E_ILLEGAL,"Named statistic(s) cannot be updated");
                    JCoreLogger.Log('*', methodName,false,new Object[] {e});
                    throw e;
                }
            }
        }
        else
        {
            // invalid parameters
            JposException e = new JposException(JPOS_E_ILLEGAL,"Stastistics invalid parameter");
            JCoreLogger.Log('*', methodName,false,new Object[] {e});
            throw e;
        }

        JCoreLogger.Log('-', methodName,false,new Object[] {});
        return;
    }
}
