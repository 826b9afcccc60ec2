package com.hp.mwlabs.j2ee.resource.connector.adapter;
