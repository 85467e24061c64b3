// Stand-in for Create's main class (com.simibubi.create): the static services this project names.
package com.simibubi.create;

import com.simibubi.create.content.logistics.packagerLink.GlobalLogisticsManager;

public class Create {
    public static final String ID = "create";
    public static final GlobalLogisticsManager LOGISTICS = new GlobalLogisticsManager();
}