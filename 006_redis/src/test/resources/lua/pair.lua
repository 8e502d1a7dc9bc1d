return cjson.encode({a = tonumber(ARGV[1]), b = tonumber(ARGV[2])})
