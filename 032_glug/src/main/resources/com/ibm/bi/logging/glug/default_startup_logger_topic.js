{
    "topicName": "default_startup",
    "loggerDefinitions": [
        { "loggerName": "startup.com.ibm.bi", "level": "INFO" }
    ]
}
